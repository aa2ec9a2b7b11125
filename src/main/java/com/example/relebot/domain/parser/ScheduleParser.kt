/*
 * Decodes the schedule part of a device reply into a SchedulePool. parseRr reads the channel count
 * rc and the rr and or arrays. For per and sgl it picks a decoder from per_f and sgl_f: "compact"
 * uses the local array decoders, and any other value, or none, goes to PeriodSparseCodec. The
 * single runs are split into parallel start, end and day-mask lists indexed by channel, and
 * singleTimeForChannel reads one channel back out of a pool with defaults.
 */
package com.example.relebot.domain.parser

import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.model.SingleTimeResponse
import com.example.relebot.domain.util.ScheduleUtils.DAY_MASK_ALL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Парсер ответов расписаний: per (sparse/compact), sgl (sparse/compact).
 */
object ScheduleParser {

    /**
     * Парсит ответ с per_f/sgl_f. Периоды всегда нормализуются до списка списков.
     */
    fun parseRr(json: JSONObject, rawResponse: String): SchedulePool {
        // A missing rc becomes 0 and a negative one is clamped to 0, so the decoders then pad no
        // channels.
        val rozCount = json.optInt("rc", 0).coerceAtLeast(0)
        val stRr = AutomationParser.parseIntArray(json, "rr")
        val stOr = AutomationParser.parseIntArray(json, "or")

        // Any value other than "compact", including an absent key, is decoded as sparse.
        val perF = json.optString("per_f", "sparse")
        val stPer = when (perF) {
            "compact" -> parseCompactPeriods(json.optJSONArray("per"), rozCount)
            else -> PeriodSparseCodec.decodePeriodsForAllChannels(json.opt("per"), rozCount)
        }

        val sglF = json.optString("sgl_f", "sparse")
        val sgl = when (sglF) {
            "compact" -> parseCompactSingle(json.optJSONArray("sgl"), rozCount, stOr)
            else -> PeriodSparseCodec.decodeSingleForAllChannels(json.opt("sgl"), rozCount)
        }
        // The three lists are mapped from the same sgl list, so they share its length and channel
        // index.
        val stT1 = sgl.map { it.startTime }
        val stT2 = sgl.map { it.endTime }
        val stD = sgl.map { it.daysMask }

        // Without "or", each channel's single run flag is the one inferred from sgl.
        return SchedulePool(rozCount, stRr, stOr.ifEmpty { sgl.map { it.active } }, stPer, stT1, stT2, stD, rawResponse)
    }

    // --- compact-декодер ---

    /** per compact → List<List<SchedulePeriod>> */
    private fun parseCompactPeriods(perArr: JSONArray?, rzCount: Int): List<List<SchedulePeriod>> {
        // A missing per array gives one empty period list for each channel.
        if (perArr == null) return List(rzCount) { emptyList() }
        val periods = mutableListOf<List<SchedulePeriod>>()
        for (rzIdx in 0 until perArr.length()) {
            val rzEvents = perArr.optJSONArray(rzIdx) ?: continue
            val list = mutableListOf<SchedulePeriod>()
            for (evIdx in 0 until rzEvents.length()) {
                val ev = rzEvents.optJSONArray(evIdx) ?: continue
                // Each event is [start, end, days] and shorter events are dropped; for example,
                // [480, 1200, 31] becomes SchedulePeriod(31, 480, 1200).
                if (ev.length() >= 3) {
                    val start = ev.optInt(0, 0)  // index 0
                    val end   = ev.optInt(1, 0)  // index 1
                    val days  = ev.optInt(2, DAY_MASK_ALL) // index 2
                    list.add(SchedulePeriod(days, start, end))
                }
            }
            periods.add(list)
        }
        // Pads with empty lists up to rzCount; an array longer than rzCount is kept whole.
        while (periods.size < rzCount) periods.add(emptyList())
        return periods
    }

    /** sgl compact [start,end,days] → List<SingleSparse> */
    private fun parseCompactSingle(sglArr: JSONArray?, rzCount: Int, odnRasp: List<Int>): List<PeriodSparseCodec.SingleSparse> {
        // A missing sgl gives rzCount inactive entries with zero times and the all-days mask.
        if (sglArr == null) return List(rzCount) { PeriodSparseCodec.SingleSparse(0, 0, DAY_MASK_ALL, 0) }
        // Covers the larger of rzCount and the array length, so extra entries are kept and missing
        // indices are filled.
        return (0 until rzCount.coerceAtLeast(sglArr.length())).map { i ->
            val ev = sglArr.optJSONArray(i)
            if (ev != null && ev.length() >= 3) {
                val start = ev.optInt(0, 0)
                val end   = ev.optInt(1, 0)
                // A day mask of 0 is read as all days.
                val days  = ev.optInt(2, DAY_MASK_ALL).let { if (it == 0) DAY_MASK_ALL else it }
                val fromOr = odnRasp.getOrNull(i)
                // The value in "or" at this index wins; without it, any non-zero time marks the
                // run active. For example, [0, 0, 5] with no "or" gives active 0.
                val odnInline = when {
                    fromOr != null -> fromOr
                    start != 0 || end != 0 -> 1
                    else -> 0
                }
                PeriodSparseCodec.SingleSparse(
                    startTime = start,
                    endTime = end,
                    daysMask = days,
                    active = odnInline
                )
            } else {
                // A missing or short entry gets zero times and the all-days mask, and takes its
                // active flag from "or", or 0.
                val or = odnRasp.getOrNull(i) ?: 0
                PeriodSparseCodec.SingleSparse(0, 0, DAY_MASK_ALL, or)
            }
        }
    }

    /**
     * T1(sgl) и T2(sgl) для канала channel (1-based). Нет расписания → t1=t2=0.
     */
    fun singleTimeForChannel(pool: SchedulePool, channel: Int): SingleTimeResponse {
        // channel is 1-based, so channel 1 reads index 0; an index out of range falls back to
        // inactive, zero times and all days.
        val idx = channel - 1
        val odn = pool.odnRasp.getOrElse(idx) { 0 }
        val mask = pool.singleDaysMask.getOrElse(idx) { DAY_MASK_ALL }
        val startTime = pool.singleStartTime.getOrElse(idx) { 0 }
        val endTime = pool.singleEndTime.getOrElse(idx) { 0 }
        return SingleTimeResponse(
            startTime = startTime,
            endTime = endTime,
            daysMask = if (mask != 0) mask else DAY_MASK_ALL,
            active = odn
        )
    }
}
