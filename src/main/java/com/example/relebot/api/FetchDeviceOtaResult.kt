/*
 * Fetches one device's OTA result since a start time, with an optional session that may be passed
 * as null.
 */
package com.example.relebot.api

internal class FetchDeviceOtaResult(
    private val bearer: String,
    private val deviceId: String,
    private val sinceEpochMs: Long,
    private val session: String?,
) {
    /**
     * The start time goes out as a decimal string, so 1500 is sent as "1500".
     */
    suspend operator fun invoke(): DeviceOtaResultResponse =
        ApiClient.service.getDeviceOtaResult(bearer, deviceId, sinceEpochMs.toString(), session)
}
