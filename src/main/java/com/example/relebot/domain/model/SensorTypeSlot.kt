/*
 * Holds one sensor kind's flags, rule mode and rule list, and keeps the list shaped to the mode.
 * After loading, syncModeFromLoadedRules picks the mode, then ensureRuleSlotsForMode pads or trims
 * the list; the display helpers read that same list and mode.
 */
package com.example.relebot.domain.model

data class SensorTypeSlot(
    val kind: SensorKind,
    var automationEnabled: Boolean = false,
    var eventEnabled: Boolean = false,
    var sirenEnabled: Boolean = false,
    var ruleMode: SensorRuleMode = SensorRuleMode.THRESHOLD,
    val rules: MutableList<SensorRule> = mutableListOf()
) {
    /**
     * Counts only rules whose isConfigured is true, so blank slots added for editing are left out.
     */
    fun ruleCount(): Int = if (rules.isEmpty()) 0 else rules.count { it.isConfigured() }

    fun statusDots(): String = when {
        // Two dots depend only on the list size in range mode, not on whether those rules are
        // configured.
        ruleMode == SensorRuleMode.RANGE && rules.size >= 2 -> "●●"
        ruleCount() > 0 -> "●"
        else -> "○"
    }

    fun modeLabel(): String = when (ruleMode) {
        SensorRuleMode.THRESHOLD -> if (ruleCount() > 0) "порог" else "не задано"
        SensorRuleMode.RANGE -> if (ruleCount() > 0) "диапазон" else "не задано"
    }

    fun syncModeFromLoadedRules() {
        // Range mode is chosen only when a configured second rule exists; in threshold mode every
        // rule after the first is dropped, so [a, blank] becomes [a].
        ruleMode = if (rules.size >= 2 && rules[1].isConfigured()) {
            SensorRuleMode.RANGE
        } else {
            SensorRuleMode.THRESHOLD
        }
        if (ruleMode == SensorRuleMode.THRESHOLD && rules.size > 1) {
            rules.subList(1, rules.size).clear()
        }
    }

    fun ensureRuleSlotsForMode() {
        if (rules.isEmpty()) {
            rules.add(SensorRule(gister = defaultHysteresis(kind)))
        }
        // Range mode gets at most one extra slot per call
        if (ruleMode == SensorRuleMode.RANGE && rules.size < kind.maxRules) {
            rules.add(SensorRule(gister = defaultHysteresis(kind)))
        }
        if (ruleMode == SensorRuleMode.THRESHOLD && rules.size > 1) {
            rules.subList(1, rules.size).clear()
        }
    }

    fun visibleRuleCount(): Int = when (ruleMode) {
        SensorRuleMode.THRESHOLD -> 1
        SensorRuleMode.RANGE -> kind.maxRules
    }

    fun canAddRule(): Boolean = when (ruleMode) {
        SensorRuleMode.THRESHOLD -> rules.size < 1 && (rules.isEmpty() || rules.last().isConfigured())
        SensorRuleMode.RANGE -> false
    }
}
