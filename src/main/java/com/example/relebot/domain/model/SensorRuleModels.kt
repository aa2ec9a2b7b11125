/*
 * Gives the default hysteresis for each sensor kind, with a case for every kind.
 */
package com.example.relebot.domain.model

fun defaultHysteresis(kind: SensorKind): Int = when (kind) {
    SensorKind.TEMP -> 2
    SensorKind.HUM -> 20
    SensorKind.LIGHT -> 100
}
