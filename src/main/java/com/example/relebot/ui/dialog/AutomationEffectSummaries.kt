/*
 * Builds short Russian summary lines for automation effects, each ending with a tap hint. Each
 * function reads the schedule pool or settings at one channel or socket index. It falls back to a
 * "not set" message when data is null, empty or all zero.
 */
package com.example.relebot.ui.dialog

import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.util.TimeUtils

/** Summary-строки эффектов автоматизации. */
object AutomationEffectSummaries {

    fun schedule(pool: SchedulePool?, channel: Int): String {
        // A period counts as unset only when both its start and end are 0, so a period with just
        // one zero time is still listed.
        val periods = pool?.periodsForChannel(channel)
            .orEmpty().filter { it.startTime != 0 || it.endTime != 0 }  // пропускаем пустые периоды
        if (periods.isEmpty()) return "периоды не заданы — нажмите для настройки"
        val first = periods.first()
        val fmt = "${TimeUtils.intToTime(first.startTime)}–${TimeUtils.intToTime(first.endTime)}"
        // With several periods, only the count and the first range are shown, followed by an
        // ellipsis.
        return if (periods.size == 1) "$fmt — нажмите для настройки"
        else "${periods.size} периода · $fmt… — нажмите"
    }

    fun sensor(settings: AutomationSettings?, socketIdx: Int, unit: String): String {
        settings ?: return "условия не заданы — нажмите для настройки"
        val ruleCount = settings.ruleCountForSocket(socketIdx)
        if (ruleCount == 0) return "условия не заданы — нажмите для настройки"
        // Missing entries at this index default to 0, which reads as "<0 → ВЫКЛ".
        val op = settings.uslovie.getOrNull(socketIdx) ?: 0 // 0=меньше, 1=больше
        val th = settings.value.getOrNull(socketIdx) ?: 0
        val ac = settings.action.getOrNull(socketIdx) ?: 0
        // Only this index is shown; any other rules are only flagged.
        val more = if (ruleCount > 1) " (+ещё)" else ""
        return "${if (op == 1) ">" else "<"}$th$unit → ${if (ac == 1) "ВКЛ" else "ВЫКЛ"}$more — нажмите"
    }

    fun single(pool: SchedulePool?, socketIdx: Int): String {
        pool ?: return "интервал не задан — нажмите для настройки"
        val start = pool.singleStartTime.getOrNull(socketIdx) ?: 0
        val end = pool.singleEndTime.getOrNull(socketIdx) ?: 0
        // Only the case where both times are zero counts as unset.
        if (start == 0 && end == 0) return "интервал не задан — нажмите для настройки"
        return "${TimeUtils.intToTime(start)}–${TimeUtils.intToTime(end)} — нажмите"
    }

    fun motion(): String = "таймер ДД — в настройках устройства (нажмите)"

    fun contact(polarity: Int, action: Int): String {
        // Only 0 maps to the first label; any other value maps to the second, and the same holds
        // for action.
        val sig = if (polarity == 0) "есть сигнал" else "нет сигнала"
        val act = if (action == 0) "ВЫКЛ" else "ВКЛ"
        return "$sig → $act — нажмите"
    }
}
