package com.example.relebot.api

/**
 * Alerta IA pendiente.
 *
 * alarm es null cuando no hay alerta pendiente.
 */
data class AiAlarmPendingResponse(
    val alarm: AiAlarmInfo? = null
)
