package com.example.relebot.api

/**
 * Ответ на отправку или отмену команды; command_id есть, когда команда принята (sent/queued).
 */
data class CommandResponse(
    val status: String? = null,
    val command_id: Long? = null,
    val message: String? = null
)
