/*
 * Fetches an OTA result looked up by session instead of by device, with sinceEpochMs sent as a
 * decimal string.
 */
package com.example.relebot.api

internal class FetchDeviceOtaResultBySession(
    private val bearer: String,
    private val sinceEpochMs: Long,
    private val session: String?,
) {
    suspend operator fun invoke(): DeviceOtaResultResponse =
        ApiClient.service.getOtaResultBySession(bearer, sinceEpochMs.toString(), session)
}
