/*
 * Result of a grant for one device, where every field is nullable and defaults to null.
 */
package com.example.relebot.api

data class ShareGrantResult(
    val device_id: String? = null,
    val status: String? = null,
    val role: String? = null,
    val perms: Int? = null
)
