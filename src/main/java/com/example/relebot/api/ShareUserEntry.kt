/*
 * One user's share listing: required id and name, with devices defaulting empty.
 */
package com.example.relebot.api

data class ShareUserEntry(
    val user_id: Int,
    val username: String,
    val devices: List<ShareDeviceItem> = emptyList(),
)
