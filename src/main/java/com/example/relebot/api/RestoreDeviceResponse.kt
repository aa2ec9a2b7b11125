/*
 * Device restore result, where every field is optional and defaults to null.
 */
package com.example.relebot.api

data class RestoreDeviceResponse(
    val status: String? = null,
    val device_id: String? = null,
    val message: String? = null,
    val error: String? = null
)
