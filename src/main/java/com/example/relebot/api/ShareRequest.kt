/*
 * Names a target user and lists the ShareGrant entries to apply for them.
 */
package com.example.relebot.api

data class ShareRequest(
    val username: String,
    val devices: List<ShareGrant>
)
