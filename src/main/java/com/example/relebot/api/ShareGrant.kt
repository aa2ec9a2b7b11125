/*
 * A grant for one device that pairs a role with an integer perms value, all fields required.
 */
package com.example.relebot.api

data class ShareGrant(
    val device_id: String,
    val role: String,
    val perms: Int
)
