/*
 * Holds one mutable sensor rule.
 */
package com.example.relebot.domain.model

/** Одно правило сенсора на реле. */
data class SensorRule(
    var uslovie: Int = 0,
    var value: Int = 0,
    var action: Int = 0,
    var gister: Int = 0,
) {
    /**
     * A nonzero gister alone doesn't count: gister=2 with the other fields at 0 gives false.
     */
    fun isConfigured(): Boolean = value != 0 || uslovie != 0 || action != 0
}
