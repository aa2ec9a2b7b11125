/*
 * Carries an acknowledgement result as two optional fields, each defaulting to null.
 */
package com.example.relebot.api

data class AiAlarmAckResponse(
    val ok: Boolean? = null,
    val error: String? = null
)
