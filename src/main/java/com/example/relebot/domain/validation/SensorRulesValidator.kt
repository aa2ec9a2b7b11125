/*
 * Checks each socket's sensor rule slots and returns warnings, each tagged with a code, severity
 * and rule numbers. validateAllSockets walks every slot and hands it to validateType. validateType
 * flags enabled modes that have no configured rules, then passes the first two configured rules to
 * validatePair. validatePair models each rule as a trigger interval widened by half its
 * hysteresis. It then checks for overlapping zones, an always-off corridor, equal or close
 * thresholds and a missing ON rule. BLOCK severity is used only for equal thresholds and
 * always-off corridors.
 */
package com.example.relebot.domain.validation

import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorTypeSlot
import kotlin.math.abs
import kotlin.math.max

/**
 * Checks sensor rules of each socket for conflicting or suspicious configurations.
 */
object SensorRulesValidator {

    fun validateAllSockets(socketTypeSlots: List<List<SensorTypeSlot>>): List<SensorWarning> {
        val result = mutableListOf<SensorWarning>()
        socketTypeSlots.forEachIndexed { idx, slots ->
            slots.forEach { slot ->
                val warnings = validateType(
                    kind = slot.kind,
                    rules = slot.rules,
                    automationEnabled = slot.automationEnabled,
                    eventEnabled = slot.eventEnabled
                )
                if (warnings.isNotEmpty()) {
                    // The socket number is 1-based, so list index 0 gives a prefix starting with
                    // "Роз. 1", followed by the kind title; each message from that slot is copied
                    // with this prefix added.
                    val prefix = "Роз. ${idx + 1}, ${slot.kind.title}: "
                    result.addAll(warnings.map { w -> w.copy(message = prefix + w.message) })
                }
            }
        }
        return result
    }

    fun validateType(
        kind: SensorKind,
        rules: List<SensorRule>,
        automationEnabled: Boolean,
        eventEnabled: Boolean = false
    ): List<SensorWarning> {
        // Indexes are taken before filtering, so rule numbers stay positions in the full list; for
        // example, rules [unset, A, B] are reported as numbers 2 and 3.
        data class IndexedRule(val index: Int, val rule: SensorRule)
        val indexed = rules.mapIndexed { idx, rule -> IndexedRule(idx, rule) }
        val active = indexed.filter { it.rule.isConfigured() }
        val warnings = mutableListOf<SensorWarning>()

        if (automationEnabled && active.isEmpty()) {
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W8,
                    "«Авт» включён, правила не заданы",
                    SensorWarningSeverity.WARNING
                )
            )
        }
        if (eventEnabled && active.isEmpty()) {
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W8,
                    "«Соб» включён, правила не заданы",
                    SensorWarningSeverity.WARNING
                )
            )
        }
        // Only the first two configured rules are compared, and any further configured rule is not
        // checked; with fewer than two, only the W8 checks above can apply.
        if (active.size < 2) return warnings

        val (i0, r0) = active[0]
        val (i1, r1) = active[1]
        warnings.addAll(validatePair(kind, i0 + 1, r0, i1 + 1, r1))
        return warnings
    }

    /**
     * A threshold gap below this value triggers a W5 warning: 2 for temperature and humidity, and
     * 50 for light.
     */
    fun closeGapWarnThreshold(kind: SensorKind): Int = when (kind) {
        SensorKind.TEMP, SensorKind.HUM -> 2
        SensorKind.LIGHT -> 50
    }

    /**
     * Builds a short label such as "р.2 выше 25° → ВКЛ"; uslovie 1 reads as above and any other
     * value as below, while action 1 reads as ON and any other value as OFF.
     */
    private fun ruleCompact(kind: SensorKind, ruleNum: Int, rule: SensorRule): String {
        val cond = if (rule.uslovie == 1) "выше" else "ниже"
        val act = if (rule.action == 1) "ВКЛ" else "ВЫКЛ"
        val v = rule.value
        val sfx = when (kind) {
            SensorKind.TEMP -> "°"
            SensorKind.HUM -> "%"
            SensorKind.LIGHT -> ""
        }
        return "р.$ruleNum $cond $v$sfx → $act"
    }

    private fun validatePair(
        kind: SensorKind,
        ruleNum1: Int,
        r1: SensorRule,
        ruleNum2: Int,
        r2: SensorRule
    ): List<SensorWarning> {
        val warnings = mutableListOf<SensorWarning>()
        val ruleNums = listOf(ruleNum1, ruleNum2)

        if (zonesOverlap(r1, r2) && r1.action != r2.action) {
            // When the zones overlap with opposite actions, the rule whose action is 0 is named as
            // the one taking priority.
            val offRuleNum = if (r1.action == 0) ruleNum1 else ruleNum2
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W1,
                    "Пересечение зон ВКЛ/ВЫКЛ — приоритет у ВЫКЛ (р.$offRuleNum)",
                    SensorWarningSeverity.WARNING,
                    ruleNums
                )
            )
        }

        val corridor = alwaysOffCorridor(ruleNum1, r1, ruleNum2, r2)
        if (corridor != null) {
            val (on, off) = corridor
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W2,
                    "Коридор ${on.second.value}–${off.second.value}: " +
                        "${ruleCompact(kind, on.first, on.second)} и " +
                        "${ruleCompact(kind, off.first, off.second)} — всегда ВЫКЛ",
                    SensorWarningSeverity.BLOCK,
                    ruleNums
                )
            )
        }

        // W3 and W4 both need overlapping zones, but W3 needs two ON actions and W4 needs two OFF
        // actions, so at most one of them fires.
        if (zonesOverlap(r1, r2) && r1.action == 1 && r2.action == 1) {
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W3,
                    "Оба правила ВКЛ в одной зоне",
                    SensorWarningSeverity.WARNING,
                    ruleNums
                )
            )
        }

        if (zonesOverlap(r1, r2) && r1.action == 0 && r2.action == 0) {
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W4,
                    "Оба правила ВЫКЛ в одной зоне",
                    SensorWarningSeverity.WARNING,
                    ruleNums
                )
            )
        }

        val diff = abs(r1.value - r2.value)
        val sfx = when (kind) {
            SensorKind.TEMP -> "°"
            SensorKind.HUM -> "%"
            SensorKind.LIGHT -> ""
        }

        // Equal thresholds give a BLOCK and skip the gap checks; otherwise W5 can be added twice.
        // For example, temperature values 20 and 21 with hysteresis 2 and 2 give diff 1, which is
        // below 2 and below the sum 4.
        if (diff == 0) {
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W7,
                    "Пороги совпадают — сохранить нельзя",
                    SensorWarningSeverity.BLOCK,
                    ruleNums
                )
            )
        } else {
            val minWarn = closeGapWarnThreshold(kind)
            if (diff < minWarn) {
                warnings.add(
                    SensorWarning(
                        SensorWarningCode.W5,
                        "Пороги близко (разница $diff$sfx < $minWarn$sfx) — возможны частые переключения",
                        SensorWarningSeverity.WARNING,
                        ruleNums
                    )
                )
            }
            val gSum = r1.gister + r2.gister
            // A zero hysteresis sum disables this check; otherwise the thresholds must be at least
            // the combined hysteresis apart.
            if (gSum > 0 && diff < gSum) {
                warnings.add(
                    SensorWarning(
                        SensorWarningCode.W5,
                        "Пороги ближе суммы гистерезисов ($diff < $gSum)",
                        SensorWarningSeverity.WARNING,
                        ruleNums
                    )
                )
            }
        }

        // Both rules reaching here are configured, so W6 fires exactly when neither has action 1.
        if (configuredOnRules(listOf(r1, r2)).isEmpty()) {
            warnings.add(
                SensorWarning(
                    SensorWarningCode.W6,
                    "Нет правила с действием ВКЛ",
                    SensorWarningSeverity.WARNING,
                    ruleNums
                )
            )
        }
        return warnings
    }

    private fun configuredOnRules(rules: List<SensorRule>): List<SensorRule> =
        rules.filter { it.isConfigured() && it.action == 1 }

    /** Value range in which the rule triggers, widened by half of its hysteresis. */
    private fun triggerInterval(rule: SensorRule): Pair<Int, Int>? {
        if (!rule.isConfigured()) return null
        // A negative hysteresis counts as 0, and integer division rounds down, so a hysteresis of
        // 3 widens the zone by 1. An above rule covers [value-half, open top] and any other
        // condition covers [open bottom, value+half], with quarter-range bounds as the open ends.
        val half = max(0, rule.gister) / 2
        return if (rule.uslovie == 1) {
            (rule.value - half) to Int.MAX_VALUE / 4
        } else {
            Int.MIN_VALUE / 4 to (rule.value + half)
        }
    }

    /**
     * Closed intervals overlap when each low end is at most the other's high end. For example,
     * above 25 with hysteresis 2 gives [24, top], below 26 gives [bottom, 26], and 24 ≤ 26, so
     * they overlap; an unconfigured rule never overlaps.
     */
    private fun zonesOverlap(a: SensorRule, b: SensorRule): Boolean {
        val intA = triggerInterval(a) ?: return false
        val intB = triggerInterval(b) ?: return false
        val aLo = intA.first
        val aHi = intA.second
        val bLo = intB.first
        val bHi = intB.second
        return aLo <= bHi && bLo <= aHi
    }

    private fun alwaysOffCorridor(
        ruleNum1: Int,
        r1: SensorRule,
        ruleNum2: Int,
        r2: SensorRule
    ): Pair<Pair<Int, SensorRule>, Pair<Int, SensorRule>>? {
        // A corridor needs one "above → ON" rule and one "below → OFF" rule, and no rule can match
        // both filters. For example, ON above 20 and OFF below 25 form the corridor 20–25, because
        // the ON threshold is lower.
        val onRules = listOf(ruleNum1 to r1, ruleNum2 to r2)
            .filter { (_, r) -> r.uslovie == 1 && r.action == 1 && r.isConfigured() }
        val offRules = listOf(ruleNum1 to r1, ruleNum2 to r2)
            .filter { (_, r) -> r.uslovie == 0 && r.action == 0 && r.isConfigured() }
        val onBest = onRules.firstOrNull() ?: return null
        val offBest = offRules.firstOrNull() ?: return null
        return if (onBest.second.value < offBest.second.value) onBest to offBest else null
    }
}
