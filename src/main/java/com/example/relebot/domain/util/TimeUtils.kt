package com.example.relebot.domain.util

import java.util.Locale

/**
 * Time conversion utilities.
 *
 * The device uses a compact time encoding:
 *   - value < 60      → minutes past midnight (e.g. 30 = 00:30)
 *   - value >= 60     → hour*100 + minutes     (e.g. 630 = 06:30)
 */
object TimeUtils {

    /**
     * Parses "HH:MM" or "HH.MM" time string to total minutes since midnight.
     * Returns null if the string is not a valid time.
     */
    fun parseTimeToMinutes(t: String): Int? {
        // Accepts ':' or '.' as separator, so "7.05" and "07:05" both give 425; three parts such
        // as "1:2:3" give null.
        val parts = t.split(":", ".")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * Converts a compact device-encoded time value to "HH:MM" string.
     *
     * @param v compact value: < 60 = raw minutes, >= 60 = hour*100+min
     * @return time string in "HH:MM" format, or "00:00" if the value is not a valid time
     */
    fun intToTime(v: Int): String {
        // A value below 60 cannot be hour*100+min with hour ≥ 1, so it is read as minutes past
        // midnight.
        if (v < 60) return String.format(Locale.getDefault(), "00:%02d", v)
        // 630 → 06:30; 675 gives minute 75 and falls back to "00:00".
        val h = v / 100
        val m = v % 100
        return if (h in 0..23 && m in 0..59) String.format(Locale.getDefault(), "%02d:%02d", h, m) else "00:00"
    }

    /**
     * Converts "HH:MM" string to the compact device format.
     *
     * The device encoding:
     *   - 00:MM      → MM
     *   - HH:MM      → HH*100 + MM  (hour 1–23)
     * An invalid time is treated as 00:00.
     */
    fun timeToDeviceInt(t: String): Int {
        val totalMin = parseTimeToMinutes(t) ?: 0
        val h = totalMin / 60
        val m = totalMin % 60
        // Hour 0 is stored as bare minutes: "00:45" → 45, while "06:30" → 630.
        return if (h == 0) m else h * 100 + m
    }

    /**
     * Formats a raw minute count as "HH:MM" duration string.
     */
    fun formatMinutesAsDuration(mins: Int): String {
        // Hours are not wrapped at 24: 1500 minutes → "25:00".
        val h = mins / 60
        val m = mins % 60
        return String.format(Locale.getDefault(), "%02d:%02d", h, m)
    }

    /**
     * Computes the duration between two "HH:MM" times.
     * Handles wrap-past-midnight (off < on → wraps around).
     *
     * @param on  "HH:MM" time string for turn-on
     * @param off "HH:MM" time string for turn-off
     * @return "HH:MM" duration string, or "X" if either time is invalid,
     *   both are 00:00, or the duration is zero
     */
    fun computeDuration(on: String, off: String): String {
        val onMin = parseTimeToMinutes(on) ?: return "X"
        val offMin = parseTimeToMinutes(off) ?: return "X"
        if (onMin == 0 && offMin == 0) return "X"
        // On 22:00 (1320), off 06:00 (360) → 360 + 1440 − 1320 = 480 → "08:00". Equal times give 0
        // and so "X".
        val totalMin = when {
            offMin >= onMin -> offMin - onMin
            else -> (offMin + 24 * 60) - onMin
        }
        return if (totalMin > 0) formatMinutesAsDuration(totalMin) else "X"
    }
}
