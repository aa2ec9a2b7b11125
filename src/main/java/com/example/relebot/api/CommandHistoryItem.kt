/*
 * Describes one past command and its status, with a response map that may be null.
 */
package com.example.relebot.api

data class CommandHistoryItem(
    val id: Int,
    val command: Map<String, Any?>,
    val status: String,
    val response: Map<String, Any?>?,
    val created_at: String
)
