/*
 * One device from the server list; null is_online counts as offline.
 */
package com.example.relebot.api

data class ApiDevice(
    val device_id: String,
    val name: String,
    val device_type: String? = null,
    val is_online: Boolean? = null,
    val role: String? = null,
    val perms: Int? = null
)
