/*
 * Describes one AI alarm by id and text; created_at defaults to null, siren to false.
 */
package com.example.relebot.api

data class AiAlarmInfo(
    val id: Long,
    val text: String,
    val created_at: String? = null,
    val siren: Boolean = false
)
