/*
 * Checks the warnings SensorRulesValidator raises for sensor rules, and the slot helpers that keep
 * a slot's mode in line with its rules. validateType checks the rules of one sensor kind.
 * validateAllSockets walks a list of sockets, each a list of SensorTypeSlot, and prefixes each
 * message with the socket number. The SensorTypeSlot tests check how syncModeFromLoadedRules and
 * ensureRuleSlotsForMode trim or fill the rule list.
 */
package com.example.relebot.domain

import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorRuleMode
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.validation.SensorRulesValidator
import com.example.relebot.domain.validation.SensorWarning
import com.example.relebot.domain.validation.SensorWarningCode.W1
import com.example.relebot.domain.validation.SensorWarningCode.W2
import com.example.relebot.domain.validation.SensorWarningCode.W3
import com.example.relebot.domain.validation.SensorWarningCode.W4
import com.example.relebot.domain.validation.SensorWarningCode.W5
import com.example.relebot.domain.validation.SensorWarningCode.W6
import com.example.relebot.domain.validation.SensorWarningCode.W7
import com.example.relebot.domain.validation.SensorWarningCode.W8
import com.example.relebot.domain.validation.SensorWarningSeverity
import org.junit.Assert.assertEquals
import org.junit.Test

class SensorRulesValidatorTest {

    /**
     * Reduces validateType output, with automation on, to its codes in emitted order.
     */
    private fun codes(kind: SensorKind, vararg rules: SensorRule) =
        SensorRulesValidator.validateType(kind, rules.toList(), automationEnabled = true).map { it.code }

    @Test
    fun onAboveOffBelowGivesOverlapAndBlockingCorridorNumberedBySlot() {
        // The empty first rule still takes slot 1, so the two real rules are numbered р.2 and р.3
        // in the messages.
        val w = SensorRulesValidator.validateType(
            SensorKind.TEMP, listOf(SensorRule(), SensorRule(1, 20, 1, 2), SensorRule(0, 25, 0, 2)), automationEnabled = true
        )
        // Switching on above 20 and off below 25 overlap. The validator reports W1 first, then W2
        // for the corridor where off always wins.
        assertEquals(listOf(W1, W2), w.map { it.code })
        assertEquals("Пересечение зон ВКЛ/ВЫКЛ — приоритет у ВЫКЛ (р.3)", w[0].message)
        // W2 is the blocking warning and lists the two 1-based slot numbers involved.
        assertEquals(
            SensorWarning(W2, "Коридор 20–25: р.2 выше 20° → ВКЛ и р.3 ниже 25° → ВЫКЛ — всегда ВЫКЛ", SensorWarningSeverity.BLOCK, listOf(2, 3)),
            w[1]
        )
    }

    @Test
    fun sameDirectionPairsCloseOrEqualThresholds() {
        // Codes come back in a fixed order, and one pair can raise the same code twice, as W5
        // here.
        assertEquals(listOf(W3, W5, W5), codes(SensorKind.LIGHT, SensorRule(1, 100, 1, 0), SensorRule(1, 130, 1, 40)))
        assertEquals(listOf(W4, W7, W6), codes(SensorKind.HUM, SensorRule(0, 40, 0, 0), SensorRule(0, 40, 0, 0)))
        // The pair with different actions, above 30 on and above 20 off, raises no W5.
        assertEquals(emptyList<Any>(), codes(SensorKind.TEMP, SensorRule(1, 30, 1, 2), SensorRule(1, 20, 0, 0)).filter { it == W5 })
    }

    @Test
    fun enabledSlotWithoutRulesWarnsPerFlagWithSocketPrefix() {
        // A rule with only gister set counts as no rule.
        val slot = SensorTypeSlot(SensorKind.HUM, automationEnabled = true, eventEnabled = true, rules = mutableListOf(SensorRule(gister = 5)))
        // The first socket's TEMP slot has no flags on and raises nothing. Socket numbers in
        // messages start at 1.
        val w = SensorRulesValidator.validateAllSockets(listOf(listOf(SensorTypeSlot(SensorKind.TEMP)), listOf(slot)))
        // Both the «Авт» and «Соб» flags raise their own W8 message.
        assertEquals(
            listOf("Роз. 2, Влажность: «Авт» включён, правила не заданы", "Роз. 2, Влажность: «Соб» включён, правила не заданы"),
            w.map { it.message }
        )
        assertEquals(listOf(W8, W8), w.map { it.code })
    }

    @Test
    fun slotModeFollowsConfiguredRulesAndFillsDefaultHysteresis() {
        val on = SensorRule(1, 20, 1, 2)
        val range = SensorTypeSlot(SensorKind.TEMP, rules = mutableListOf(on, SensorRule(0, 30, 0, 2)))
        // Two configured rules make the slot RANGE, shown with two dots and the label "диапазон".
        range.syncModeFromLoadedRules()
        assertEquals(listOf(SensorRuleMode.RANGE, "●●", "диапазон"), listOf(range.ruleMode, range.statusDots(), range.modeLabel()))
        val single = SensorTypeSlot(SensorKind.TEMP, ruleMode = SensorRuleMode.RANGE, rules = mutableListOf(on, SensorRule(gister = 2)))
        // With only one configured rule, RANGE falls back to THRESHOLD, and the unconfigured rule
        // is removed from the list.
        single.syncModeFromLoadedRules()
        assertEquals(listOf(SensorRuleMode.THRESHOLD, listOf(on), 1), listOf(single.ruleMode, single.rules, single.ruleCount()))
        val empty = SensorTypeSlot(SensorKind.HUM)
        // An empty HUM slot gets one rule with gister 20 and is still labelled "не задано".
        empty.ensureRuleSlotsForMode()
        assertEquals(listOf(SensorRule(gister = 20)), empty.rules)
        assertEquals("не задано", empty.modeLabel())
        empty.ruleMode = SensorRuleMode.RANGE
        // In RANGE mode, ensureRuleSlotsForMode fills the list up to two rules.
        empty.ensureRuleSlotsForMode()
        assertEquals(List(2) { SensorRule(gister = 20) }, empty.rules)
    }
}
