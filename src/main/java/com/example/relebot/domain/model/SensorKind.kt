/*
 * Pairs each sensor kind with its title and automation type; each allows two rules.
 */
package com.example.relebot.domain.model

enum class SensorKind(val title: String, val automationType: AutomationType) {
    TEMP("Температура", AutomationType.TEMP),
    HUM("Влажность", AutomationType.VLAGA),
    LIGHT("Освещённость", AutomationType.SVET),
    ;

    val maxRules: Int get() = 2
}
