package com.example.relebot.domain.model

data class DryContactChannel(
    val use: Int = 0,
    val polarity: Int = 0,
    val mode: Int = 0,
    /** Действие по каждой розетке. */
    val action: List<Int> = emptyList(),
    val evt: Int = 0,
    /** Активность контакта по каждой розетке (0=откл, иначе вкл). */
    val en: List<Int> = emptyList(),
    val hold: List<Int> = emptyList()
) {
    /**
     * An index past the end of en counts as disabled, the opposite default to actionOn.
     */
    fun enabledOn(socketIdx: Int): Boolean = en.getOrNull(socketIdx) ?: 0 != 0

    /** 0, только если action[i] явно равно 0; иначе (в том числе без значения) 1. */
    fun actionOn(socketIdx: Int): Int = if (action.getOrNull(socketIdx) ?: 1 == 0) 0 else 1
}
