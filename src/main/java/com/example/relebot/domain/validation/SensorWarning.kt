/*
 * Holds one finding: its check code, message text, severity, and the affected 1-based rule
 * numbers.
 */
package com.example.relebot.domain.validation

data class SensorWarning(
    val code: SensorWarningCode,
    val message: String,
    val severity: SensorWarningSeverity = SensorWarningSeverity.WARNING,
    val ruleIndexes: List<Int> = emptyList()
)
