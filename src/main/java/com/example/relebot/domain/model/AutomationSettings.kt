package com.example.relebot.domain.model

/** Один тип схемы: TEMP / VLAGA / SVET / DDVIG. Массивы по сокетам. */
data class AutomationSettings(
    val type: AutomationType,
    /** Условие 1 по сокетам */
    val uslovie: List<Int>,
    /** Значение/уставка 1 по сокетам */
    val value: List<Int>,
    /** Действие 1 по сокетам */
    val action: List<Int>,
    /** Параметр gister 1 по сокетам */
    val gister: List<Int>,
    /** Условие 2 */
    val uslovie2: List<Int> = emptyList(),
    /** Значение/уставка 2 */
    val value2: List<Int> = emptyList(),
    /** Действие 2 */
    val action2: List<Int> = emptyList(),
    /** Параметр gister 2 */
    val gister2: List<Int> = emptyList(),
    val rozCount: Int? = null
) {
    /** Значение 0 = порог не задан. */
    fun hasThresholdForSocket(socketIndex: Int): Boolean = (value.getOrNull(socketIndex) ?: 0) != 0

    /**
     * 0 — правил нет, 1 — только первый порог, 2 — два порога.
     */
    fun ruleCountForSocket(socketIndex: Int): Int {
        // A second rule counts when its value2 entry exists and any of value2, uslovie2 or action2
        // is nonzero. It outranks rule one even if rule one is empty.
        val hasRule2 = value2.getOrNull(socketIndex) != null &&
            (value2.getOrNull(socketIndex) != 0 ||
                (uslovie2.getOrNull(socketIndex) ?: 0) != 0 ||
                (action2.getOrNull(socketIndex) ?: 0) != 0)
        // Rule one counts when its value is nonzero or when uslovie merely has an entry, even a
        // zero. A socket outside the lists gives 0.
        val hasRule1 = value.getOrNull(socketIndex) != null &&
            (value.getOrNull(socketIndex) != 0 || uslovie.getOrNull(socketIndex) != null)
        return when {
            hasRule2 -> 2
            hasRule1 -> 1
            else -> 0
        }
    }
}
