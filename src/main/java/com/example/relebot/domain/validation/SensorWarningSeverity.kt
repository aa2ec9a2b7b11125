/*
 * Separates advisory warnings from BLOCK ones, used for equal thresholds and corridors.
 */
package com.example.relebot.domain.validation

enum class SensorWarningSeverity {
    WARNING,
    BLOCK
}
