package com.example.relebot.api

/**
 * A null or blank error means the delete succeeded.
 */
data class DeleteDeviceResponse(
    val status: String? = null,
    val device_id: String? = null,
    val message: String? = null,
    val error: String? = null
)
