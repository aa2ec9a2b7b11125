/*
 * Holds a device-registration reply; every field defaults to null, so any may be absent.
 */
package com.example.relebot.api

data class DeviceRegisterResponse(
    val status: String? = null,
    val device_id: String? = null,
    val message: String? = null,
    val error: String? = null
)
