package com.example.relebot.domain.util

import java.util.Locale

object ScheduleUtils {

    // Маски дней недели
    const val DAY_MASK_MONDAY = 1
    const val DAY_MASK_TUESDAY = 2
    const val DAY_MASK_WEDNESDAY = 4
    const val DAY_MASK_THURSDAY = 8
    const val DAY_MASK_FRIDAY = 16
    const val DAY_MASK_SATURDAY = 32
    const val DAY_MASK_SUNDAY = 64
    /**
     * 127 sets bits 0..6 with Monday at bit 0. 31 is Monday to Friday, and 96 is Saturday and
     * Sunday.
     */
    const val DAY_MASK_ALL = 127
    const val DAY_MASK_WEEKDAYS = 31
    const val DAY_MASK_WEEKENDS = 96

    fun daysMaskToString(daysMask: Int): String {
        // Exact masks are matched first, so 127 reads "Все дни" rather than listing each day.
        // Example: 5 gives "Пн,Ср", and 0 also reads "Все дни".
        return when (daysMask) {
            DAY_MASK_ALL -> "Все дни"
            DAY_MASK_WEEKDAYS -> "Пн-Пт"
            DAY_MASK_WEEKENDS -> "Сб-Вс"
            else -> {
                val days = mutableListOf<String>()
                val labels = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
                for (i in 0..6) {
                    if ((daysMask and (1 shl i)) != 0) days.add(labels[i])
                }
                if (days.isEmpty()) "Все дни" else days.joinToString(",")
            }
        }
    }

    /**
     * Превращает период (onMin/offMin) в 1–2 «физических» интервала на шкале суток.
     * Неделя по кругу не рассматривается: всё в пределах одного суток.
     * (onMin, offMin) где offMin — минуты; если offMin <= onMin — период переходит через полночь, разбиваем на (onMin, 1440) и (0, offMin).
     */
    fun periodToSegments(onMin: Int, offMin: Int): List<Pair<Int, Int>> {
        if (onMin == 0 && offMin == 0) return emptyList()
        return if (offMin > onMin) {
            listOf(onMin to offMin)
        } else {
            // Example: 22:00-02:00 gives (1320,1440) and (0,120). Equal nonzero on and off times
            // cover the whole day. 00:00-00:00 produces no segments.
            listOf(onMin to 1440, 0 to offMin)
        }
    }

    /**
     * Период в «календарные» интервалы: (день 0..6 где 0=Пн, start, end). Переход через полночь
     * разбивает на (день, onMin, 1440) и (день+1, 0, offMin). Так пересечение учитывает дни недели.
     */
    fun expandPeriodByCalendarDays(onMin: Int, offMin: Int, daysMask: Int): List<Triple<Int, Int, Int>> {
        if (onMin == 0 && offMin == 0) return emptyList()
        // A zero mask counts as every day, as in daysMaskToString.
        val mask = if (daysMask == 0) DAY_MASK_ALL else daysMask
        val result = mutableListOf<Triple<Int, Int, Int>>()
        for (d in 0..6) {
            if ((mask and (1 shl d)) == 0) continue
            if (offMin > onMin) {
                result.add(Triple(d, onMin, offMin))
            } else {
                result.add(Triple(d, onMin, 1440))
                // The after-midnight tail belongs to the next day, and Sunday (6) wraps to Monday
                // (0).
                result.add(Triple((d + 1) % 7, 0, offMin))
            }
        }
        return result
    }

    /**
     * Проверяет, пересекаются ли два периода во времени.
     * Сравнение идёт «в рамках одних суток», без учёта дней недели и перехода недели через воскресенье.
     */
    fun checkPeriodsOverlap(
        on1: String, off1: String,
        on2: String, off2: String
    ): Boolean {
        val onMin1 = TimeUtils.parseTimeToMinutes(on1) ?: return false
        val offMin1 = TimeUtils.parseTimeToMinutes(off1) ?: return false
        val onMin2 = TimeUtils.parseTimeToMinutes(on2) ?: return false
        val offMin2 = TimeUtils.parseTimeToMinutes(off2) ?: return false

        if (onMin1 == 0 && offMin1 == 0) return false
        if (onMin2 == 0 && offMin2 == 0) return false

        val segments1 = periodToSegments(onMin1, offMin1)
        val segments2 = periodToSegments(onMin2, offMin2)

        for ((s1, e1) in segments1) {
            for ((s2, e2) in segments2) {
                if (segmentsOverlap(s1, e1, s2, e2)) return true
            }
        }
        return false
    }

    /**
     * Пересечение по дням недели и по времени. Пересечением не считается, если периоды в разных днях.
     */
    fun checkPeriodsOverlap(
        on1: String, off1: String, daysMask1: Int,
        on2: String, off2: String, daysMask2: Int
    ): Boolean {
        val onMin1 = TimeUtils.parseTimeToMinutes(on1) ?: return false
        val offMin1 = TimeUtils.parseTimeToMinutes(off1) ?: return false
        val onMin2 = TimeUtils.parseTimeToMinutes(on2) ?: return false
        val offMin2 = TimeUtils.parseTimeToMinutes(off2) ?: return false

        if (onMin1 == 0 && offMin1 == 0) return false
        if (onMin2 == 0 && offMin2 == 0) return false

        val expanded1 = expandPeriodByCalendarDays(onMin1, offMin1, daysMask1)
        val expanded2 = expandPeriodByCalendarDays(onMin2, offMin2, daysMask2)

        for ((day1, s1, e1) in expanded1) {
            for ((day2, s2, e2) in expanded2) {
                if (day1 == day2 && segmentsOverlap(s1, e1, s2, e2)) return true
            }
        }
        return false
    }

    private fun segmentsOverlap(s1: Int, e1: Int, s2: Int, e2: Int): Boolean {
        // Ranges are half-open, so periods that only touch, such as 08:00-10:00 and 10:00-12:00,
        // do not overlap.
        return s1 < e2 && s2 < e1
    }

    /**
     * Возвращает строку с временем первого найденного пересечения или "00:00 - 00:00".
     * Вычисление по «времени суток», без недель и дней недели.
     */
    fun calculateOverlapTime(
        on1: String, off1: String,
        on2: String, off2: String
    ): String {
        // Unparseable input and no overlap both return "00:00 - 00:00". Unset periods give no
        // segments, so they end up there too.
        val onMin1 = TimeUtils.parseTimeToMinutes(on1) ?: return "00:00 - 00:00"
        val offMin1 = TimeUtils.parseTimeToMinutes(off1) ?: return "00:00 - 00:00"
        val onMin2 = TimeUtils.parseTimeToMinutes(on2) ?: return "00:00 - 00:00"
        val offMin2 = TimeUtils.parseTimeToMinutes(off2) ?: return "00:00 - 00:00"

        val segments1 = periodToSegments(onMin1, offMin1)
        val segments2 = periodToSegments(onMin2, offMin2)
        val overlaps = mutableListOf<Pair<Int, Int>>()

        for ((s1, e1) in segments1) {
            for ((s2, e2) in segments2) {
                if (segmentsOverlap(s1, e1, s2, e2)) {
                    val start = maxOf(s1, s2)
                    val end = minOf(e1, e2)
                    overlaps.add(start to end)
                }
            }
        }

        if (overlaps.isEmpty()) return "00:00 - 00:00"
        val (start, end) = overlaps.first()
        val h1 = start / 60; val m1 = start % 60
        val h2 = end / 60; val m2 = end % 60
        // Example: 22:00-02:00 against 23:00-01:00 gives segments (1320,1440),(0,120) and
        // (1380,1440),(0,60). The first overlap found is 1380..1440, returned as "23:00 - 24:00".
        return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", h1, m1, h2, m2)
    }

    /**
     * Проверяет, находится ли период2 внутри периода1 (по времени суток, без учёта недель).
     */
    fun isPeriodInside(
        on1: String, off1: String,
        on2: String, off2: String
    ): Boolean {
        val onMin1 = TimeUtils.parseTimeToMinutes(on1) ?: return false
        val offMin1 = TimeUtils.parseTimeToMinutes(off1) ?: return false
        val onMin2 = TimeUtils.parseTimeToMinutes(on2) ?: return false
        val offMin2 = TimeUtils.parseTimeToMinutes(off2) ?: return false

        if (onMin1 == 0 && offMin1 == 0) return false
        if (onMin2 == 0 && offMin2 == 0) return false

        // Overnight ends are moved past midnight, so 22:00-02:00 ends at 1560, and equal on and off
        // times cover the whole day: 08:00-08:00 ends at 1920.
        val end1 = if (offMin1 > onMin1) offMin1 else offMin1 + 1440
        val end2 = if (offMin2 > onMin2) offMin2 else offMin2 + 1440

        if (offMin1 <= onMin1) {
            // Period2 fits if it lies in the unfolded range, in the evening part up to midnight,
            // or in the morning part ending by off1.
            return (onMin2 >= onMin1 && end2 <= end1) || (onMin2 >= onMin1 && end2 <= 1440) || (onMin2 >= 0 && end2 <= end1 - 1440)
        }
        return onMin2 >= onMin1 && end2 <= end1
    }

    /**
     * Проверяет, находится ли период2 целиком внутри периода1 (время + дни недели).
     */
    fun isPeriodInside(
        on1: String, off1: String, daysMask1: Int,
        on2: String, off2: String, daysMask2: Int
    ): Boolean {
        val onMin1 = TimeUtils.parseTimeToMinutes(on1) ?: return false
        val offMin1 = TimeUtils.parseTimeToMinutes(off1) ?: return false
        val onMin2 = TimeUtils.parseTimeToMinutes(on2) ?: return false
        val offMin2 = TimeUtils.parseTimeToMinutes(off2) ?: return false

        if (onMin1 == 0 && offMin1 == 0) return false
        if (onMin2 == 0 && offMin2 == 0) return false

        val expanded1 = expandPeriodByCalendarDays(onMin1, offMin1, daysMask1)
        val expanded2 = expandPeriodByCalendarDays(onMin2, offMin2, daysMask2)
        // A mask with none of bits 0..6 set yields no pieces, which counts as not inside.
        if (expanded2.isEmpty()) return false

        for ((day2, s2, e2) in expanded2) {
            var insideSomeday1 = false
            for ((day1, s1, e1) in expanded1) {
                // Each piece of period2 must fit inside one piece of period1 on the same day, so
                // an overnight period2 is checked separately before and after midnight.
                if (day1 == day2 && s2 >= s1 && e2 <= e1) {
                    insideSomeday1 = true
                    break
                }
            }
            if (!insideSomeday1) return false
        }
        return true
    }

    /**
     * Сортировка по началу времени (периоды 00:00–00:00 — в конец). Без учёта дней недели.
     */
    fun sortPeriodsWithMask(data: MutableList<Triple<String, String, Int>>) {
        // Unset 00:00-00:00 periods sort last. Unparseable starts go after all parsed ones, and
        // the mask is ignored.
        data.sortWith(compareBy(
            { if (it.first == "00:00" && it.second == "00:00") 1 else 0 },
            { TimeUtils.parseTimeToMinutes(it.first) ?: Int.MAX_VALUE }
        ))
    }
}
