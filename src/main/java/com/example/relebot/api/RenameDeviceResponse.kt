/*
 * Holds the rename reply; every field defaults to null when absent.
 */
package com.example.relebot.api

data class RenameDeviceResponse(
    val status: String? = null,
    val device_id: String? = null,
    val name: String? = null,
    val message: String? = null,
    val error: String? = null,
)
