package com.example.relebot.service

/** Флаги сокетов для настройки автоматизации */
data class AutomationSocketFlags(
    val tempEnabled: Boolean,
    val tempEvent: Boolean = false,
    val humEnabled: Boolean,
    val humEvent: Boolean = false,
    val lightEnabled: Boolean,
    val lightEvent: Boolean = false,
    val scheduleEnabled: Boolean,
    val scheduleEvent: Boolean = false,
    val onceEnabled: Boolean,
    val onceEvent: Boolean = false,
    val motionEnabled: Boolean = false,
    val motionEvent: Boolean = false,
    // Группы и состояния контактов
    val rozGrp: Int = 0,
    val tempGrp: Int = 0,
    val vlagaGrp: Int = 0,
    val svetGrp: Int = 0,
    val ddvigGrp: Int = 0,
    val contactGrp: List<Int> = listOf(0, 0, 0),
    val contactEn: List<Boolean> = listOf(false, false, false)
)
