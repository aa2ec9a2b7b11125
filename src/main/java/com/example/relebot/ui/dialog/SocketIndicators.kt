package com.example.relebot.ui.dialog

/** Какие блоки автоматики настроены на реле. */
data class SocketIndicators(
    val hasTemp: Boolean = false,
    val hasHum: Boolean = false,
    val hasLight: Boolean = false,
    val hasSchedule: Boolean = false,
    val hasSingleTime: Boolean = false,
    val hasSignal1: Boolean = false,
    val hasSignal2: Boolean = false,
    val hasSignal3: Boolean = false,
    val hasMotion: Boolean = false
)
