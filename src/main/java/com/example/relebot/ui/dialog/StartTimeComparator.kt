/*
 * Sorts RowItem rows by their parsed start time, earliest first.
 */
package com.example.relebot.ui.dialog

import com.example.relebot.domain.util.TimeUtils

class StartTimeComparator : Comparator<RowItem> {
    override fun compare(a: RowItem, b: RowItem): Int {
        // A start time that does not parse maps to Int.MAX_VALUE, so such rows sort last.
        val am = TimeUtils.parseTimeToMinutes(a.startTime) ?: Int.MAX_VALUE
        val bm = TimeUtils.parseTimeToMinutes(b.startTime) ?: Int.MAX_VALUE
        return am.compareTo(bm)
    }
}
