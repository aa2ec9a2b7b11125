/*
 * Describes one device; only device_id is required, and the other fields default to null.
 */
package com.example.relebot.api

data class ShareDeviceItem(
    val device_id: String,
    val name: String? = null,
    val role: String? = null,
    val perms: Int? = null
)
