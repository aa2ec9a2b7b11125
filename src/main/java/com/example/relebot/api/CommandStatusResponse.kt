package com.example.relebot.api

/**
 * Статус команды: sent/queued/acked/executed/timeout/...; response — ответ устройства.
 */
data class CommandStatusResponse(
    val command_id: Long? = null,
    val status: String? = null,
    val response: Map<String, Any?>? = null,
    val is_timeout: Boolean? = null,
    val created_at: String? = null
)
