package com.example.relebot.domain.model

/**
 * Один период РОЗ: маска дней и время начала/конца.
 */
data class SchedulePeriod(
    val daysMask: Int,
    val startTime: Int,
    val endTime: Int,
)
