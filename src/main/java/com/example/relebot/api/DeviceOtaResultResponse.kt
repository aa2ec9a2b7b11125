/*
 * Wraps an optional OTA result payload with a status, device id and error, all defaulting to null.
 */
package com.example.relebot.api

data class DeviceOtaResultResponse(
    val status: String? = null,
    val device_id: String? = null,
    val result: DeviceOtaResultPayload? = null,
    val error: String? = null,
)
