package com.example.relebot.domain.model

/**
 * Lists are indexed from zero for channel 1; the five defaulted lists may be empty, so index them
 * with getOrNull or a size check.
 */
data class RozResult(
    /** roz[i] = 1 → канал i+1 в режиме РОЗ */
    val roz: List<Int>,
    /** rozRasp[i] — режим расписания РОЗ для канала i+1 */
    val rozRasp: List<Int>,
    /** Человекочитаемый текст для показа пользователю */
    val message: String,
    /** odnRasp[i] = 1 → однократное время ВКЛ/ВЫКЛ активно для канала */
    val odnRasp: List<Int> = emptyList(),
    /** manualControl[i] = 1 → канал переведён в ручное управление */
    val manualControl: List<Int> = emptyList(),
    /** tempEn[i] = 1 → автоматика ТЕМП включена для канала */
    val tempEn: List<Int> = emptyList(),
    /** vlagaEn[i] = 1 → автоматика ВЛАГА включена для канала */
    val vlagaEn: List<Int> = emptyList(),
    /** svetEn[i] = 1 → автоматика СВЕТ включена для канала */
    val svetEn: List<Int> = emptyList(),
)
