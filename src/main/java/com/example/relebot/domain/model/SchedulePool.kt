package com.example.relebot.domain.model

/** Сводное расписание пула реле. */
data class SchedulePool(
    val rozCount: Int,
    val rozRasp: List<Int>,
    val odnRasp: List<Int>,
    val periods: List<List<SchedulePeriod>>,
    val singleStartTime: List<Int>,
    val singleEndTime: List<Int>,
    val singleDaysMask: List<Int>,
    val rawResponse: String,
) {
    /** Периоды РОЗ для реле (нумерация с 1); пустой список, если реле нет. */
    fun periodsForChannel(channel: Int): List<SchedulePeriod> =
        periods.getOrNull(channel - 1).orEmpty()
}
