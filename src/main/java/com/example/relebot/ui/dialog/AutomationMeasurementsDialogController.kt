package com.example.relebot.ui.dialog

import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.model.defaultHysteresis

/**
 * Rebuilds one sensor kind's rules for each socket from settings. Sockets without a slot are
 * skipped. Rules are cleared first, so reloading never appends duplicates. A slot ends up with 0
 * to 2 rules, keeping only configured ones.
 */
internal fun loadRulesFromSettings(settings: AutomationSettings, socketCount: Int, socketTypeSlots: List<List<SensorTypeSlot>>, kind: SensorKind) {
    val typeIndex = when(kind){ SensorKind.TEMP->0; SensorKind.HUM->1; SensorKind.LIGHT->2 }
    for (socketIdx in 0 until socketCount) {
        val slot = socketTypeSlots.getOrNull(socketIdx)?.getOrNull(typeIndex) ?: continue
        slot.rules.clear()
        val rule1 = sensorRuleFromSettings(settings, socketIdx, false, kind)
        if (rule1.isConfigured()) slot.rules.add(rule1)
        val rule2 = sensorRuleFromSettings(settings, socketIdx, true,  kind)
        if (rule2.isConfigured()) slot.rules.add(rule2)
        // Runs after the rules are replaced, so the mode reflects the loaded rules.
        slot.syncModeFromLoadedRules()
    }
}

private fun sensorRuleFromSettings(settings: AutomationSettings, sockIdx: Int, rule2: Boolean, kind: SensorKind): SensorRule {
    // Missing per-socket entries fall back to 0, except hysteresis, which uses the kind's default.
    var value   = (if (!rule2) settings.value   else settings.value2).getOrElse(sockIdx) { 0 }
    if (kind == SensorKind.LIGHT) value = SensorValuePickers.snapToScale(value.coerceIn(0, 100_000), SensorValuePickers.lightThresholdScale())
    val hystRaw = (if (!rule2) settings.gister else settings.gister2).getOrElse(sockIdx) { defaultHysteresis(kind) }
    val hystMax = SensorValuePickers.maxHysteresisFor(kind, value)
    // For light, the hysteresis is clamped to the value-dependent maximum, then snapped to a scale
    // built from that maximum. Other kinds are only clamped.
    val gister  = if (kind == SensorKind.LIGHT) SensorValuePickers.snapToScale(hystRaw.coerceIn(0, hystMax), SensorValuePickers.lightHysteresisScale(hystMax)) else hystRaw.coerceIn(0, hystMax)
    return SensorRule(
        uslovie = (if (!rule2) settings.uslovie else settings.uslovie2).getOrElse(sockIdx) { 0 },
        value   = value,
        action  = (if (!rule2) settings.action  else settings.action2).getOrElse(sockIdx) { 0 },
        gister  = gister,
    )
}
