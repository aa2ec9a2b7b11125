/*
 * Checks the pure time and weekday helpers that schedule screens use. TimeUtils parses "H:MM"
 * text, converts to and from the device's HHMM integers and formats durations. ScheduleUtils
 * renders day masks (bit 0 Monday up to bit 6 Sunday), splits periods that cross midnight and
 * tests overlap and containment, with or without day masks.
 */
package com.example.relebot.domain

import com.example.relebot.domain.util.ScheduleUtils
import com.example.relebot.domain.util.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTimeUtilsTest {

    @Test
    fun timeParsingAndDeviceEncoding() {
        // A dot also works as the separator: 7 × 60 + 5 = 425.
        assertEquals(425, TimeUtils.parseTimeToMinutes("7.05"))
        // Hour 24 is out of range, and a three-part time is rejected.
        assertNull(TimeUtils.parseTimeToMinutes("24:00"))
        assertNull(TimeUtils.parseTimeToMinutes("1:2:3"))
        // Device integers are HHMM, not minutes: 630 is 06:30. 675 has minute 75 and falls back to
        // "00:00".
        assertEquals(listOf("00:30", "06:30", "00:00"), listOf(30, 630, 675).map { TimeUtils.intToTime(it) })
        // The reverse is H × 100 + M, so "06:30" gives 630, and unparseable text gives 0.
        assertEquals(listOf(45, 630, 0), listOf("00:45", "06:30", "bad").map { TimeUtils.timeToDeviceInt(it) })
    }

    @Test
    fun durationWrapsMidnightAndRejectsEmpty() {
        // An off time earlier than the on time wraps past midnight: 22:00 to 06:00 is 8 hours.
        assertEquals("08:00", TimeUtils.computeDuration("22:00", "06:00"))
        assertEquals("01:30", TimeUtils.computeDuration("10:00", "11:30"))
        // Equal times, including 00:00 to 00:00, and unparseable input all yield "X".
        assertEquals(listOf("X", "X", "X"), listOf("10:00" to "10:00", "00:00" to "00:00", "x" to "1:00").map { TimeUtils.computeDuration(it.first, it.second) })
        // Durations are not wrapped at 24 hours: 1500 minutes is shown as 25:00.
        assertEquals("25:00", TimeUtils.formatMinutesAsDuration(1500))
    }

    @Test
    fun daysMaskTextAndCalendarExpansion() {
        // 31 is bits 0–4 (Mon–Fri), 96 is bits 5–6, and 5 is bits 0 and 2 (Mon, Wed). A mask of 0
        // is shown as every day.
        assertEquals(listOf("Все дни", "Пн-Пт", "Сб-Вс", "Пн,Ср", "Все дни"), listOf(127, 31, 96, 5, 0).map { ScheduleUtils.daysMaskToString(it) })
        // 22:00 lasting 120 minutes on Sunday (bit 6) splits into Sunday 22:00–24:00 and Monday
        // (index 0) 00:00–02:00.
        assertEquals(listOf(Triple(6, 1320, 1440), Triple(0, 0, 120)), ScheduleUtils.expandPeriodByCalendarDays(1320, 120, 64))
        // The same split without days gives minute ranges whose end can be 1440.
        assertEquals(listOf(1320 to 1440, 0 to 120), ScheduleUtils.periodToSegments(1320, 120))
    }

    @Test
    fun overlapByTimeOfDayAndByWeekdays() {
        assertTrue(ScheduleUtils.checkPeriodsOverlap("22:00", "02:00", "01:00", "03:00"))
        // Periods that only touch at 10:00 do not overlap.
        assertFalse(ScheduleUtils.checkPeriodsOverlap("08:00", "10:00", "10:00", "12:00"))
        // The after-midnight part of a Sunday period lands on Monday, so it overlaps a Monday-only
        // (mask 1) period but not a Tuesday-only (mask 2) one.
        assertTrue(ScheduleUtils.checkPeriodsOverlap("22:00", "02:00", 64, "01:00", "03:00", 1))
        assertFalse(ScheduleUtils.checkPeriodsOverlap("22:00", "02:00", 64, "01:00", "03:00", 2))
        // Only the part before midnight is reported: 23:00 to 24:00.
        assertEquals("23:00 - 24:00", ScheduleUtils.calculateOverlapTime("22:00", "02:00", "23:00", "01:00"))
        // With no overlap, a zero range is returned.
        assertEquals("00:00 - 00:00", ScheduleUtils.calculateOverlapTime("08:00", "09:00", "10:00", "11:00"))
    }

    @Test
    fun insideChecksAndSorting() {
        // The outer period comes first, and a wrapping outer period can contain a wrapping inner
        // one.
        assertTrue(ScheduleUtils.isPeriodInside("22:00", "02:00", "23:00", "01:00"))
        assertFalse(ScheduleUtils.isPeriodInside("08:00", "12:00", "07:00", "09:00"))
        // Equal on and off times cover the whole day.
        assertTrue(ScheduleUtils.isPeriodInside("08:00", "08:00", "09:00", "10:00"))
        // A whole-day inner period never fits inside a one-hour outer one.
        assertFalse(ScheduleUtils.isPeriodInside("09:00", "10:00", "08:00", "08:00"))
        // The inner mask must be covered by the outer mask: Monday (1) lies within Mon–Fri (31),
        // Sunday (64) does not.
        assertTrue(ScheduleUtils.isPeriodInside("08:00", "12:00", 31, "09:00", "10:00", 1))
        assertFalse(ScheduleUtils.isPeriodInside("08:00", "12:00", 31, "09:00", "10:00", 64))
        val data = mutableListOf(Triple("00:00", "00:00", 127), Triple("10:00", "11:00", 1), Triple("08:00", "09:00", 2))
        // Sorts in place by on time, with the whole-day 00:00–00:00 entry placed after the timed
        // ones.
        ScheduleUtils.sortPeriodsWithMask(data)
        assertEquals(listOf("08:00", "10:00", "00:00"), data.map { it.first })
    }
}
