/*
 * Encodes and decodes schedule periods in a compact form: an object whose "n" is the period count
 * and whose "d" is a flat array of start, end and days-mask triples. There are multi-period and
 * single-period variants. The per-channel forms accept either one object or an array of objects
 * and pad the result to rozCount. Missing or malformed input decodes to empty lists or an inactive
 * default instead of failing.
 */
package com.example.relebot.domain.parser

import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.util.ScheduleUtils.DAY_MASK_ALL
import org.json.JSONArray
import org.json.JSONObject

object PeriodSparseCodec {

    /**
     * For example, the periods (60,120,127) and (300,360,1) give n=2 and d=[60,120,127,300,360,1].
     */
    fun encodePeriods(periods: List<Triple<Int, Int, Int>>): JSONObject {
        val flat = JSONArray()
        for ((start, end, days) in periods) {
            flat.put(start)
            flat.put(end)
            flat.put(days)
        }
        return JSONObject().apply {
            put("n", periods.size)
            put("d", flat)
        }
    }

    fun encodeSchedulePeriods(periods: List<SchedulePeriod>): JSONObject =
        encodePeriods(periods.map { Triple(it.startTime, it.endTime, it.daysMask) })

    fun decodePeriods(sparse: JSONObject?): List<SchedulePeriod> {
        if (sparse == null) return emptyList()
        val n = sparse.optInt("n", 0)
        if (n <= 0) return emptyList()
        val arr = sparseDataArray(sparse) ?: return emptyList()
        val out = mutableListOf<SchedulePeriod>()
        // Stops at the first incomplete triple, so an n larger than the data is tolerated. For
        // example, n=3 with 7 values yields two periods.
        for (i in 0 until n) {
            val o = i * 3
            if (o + 2 >= arr.length()) break
            out.add(
                SchedulePeriod(
                    daysMask = arr.optInt(o + 2, DAY_MASK_ALL),
                    startTime = arr.optInt(o, 0),
                    endTime = arr.optInt(o + 1, 0)
                )
            )
        }
        return out
    }

    /**
     * A single object yields one list whatever rozCount is. An array yields one list per element,
     * with empty lists for non-object elements, and is padded up to rozCount but never trimmed.
     * Any other input gives rozCount empty lists, with a negative count treated as zero.
     */
    fun decodePeriodsForAllChannels(periodsJson: Any?, rozCount: Int): List<List<SchedulePeriod>> {
        return when (periodsJson) {
            is JSONObject -> listOf(decodePeriods(periodsJson))
            is JSONArray -> buildList {
                for (i in 0 until periodsJson.length()) {
                    add(
                        when (val e = periodsJson.opt(i)) {
                            is JSONObject -> decodePeriods(e)
                            else -> emptyList()
                        }
                    )
                }
                while (size < rozCount) add(emptyList())
            }
            else -> List(rozCount.coerceAtLeast(0)) { emptyList() }
        }
    }

    data class SingleSparse(val startTime: Int, val endTime: Int, val daysMask: Int, val active: Int)

    /**
     * Only the first triple is read, whatever n says. active is 1 when any of the three values is
     * non-zero, and a zero days mask is returned as DAY_MASK_ALL. For example, (600,900,0) decodes
     * to active 1 with DAY_MASK_ALL.
     */
    fun decodeSingle(sparse: JSONObject?): SingleSparse {
        if (sparse == null) return SingleSparse(0, 0, DAY_MASK_ALL, 0)
        val n = sparse.optInt("n", 0)
        if (n <= 0) return SingleSparse(0, 0, DAY_MASK_ALL, 0)
        val arr = sparseDataArray(sparse) ?: return SingleSparse(0, 0, DAY_MASK_ALL, 0)
        if (arr.length() < 3) return SingleSparse(0, 0, DAY_MASK_ALL, 0)
        val start = arr.optInt(0, 0)
        val end = arr.optInt(1, 0)
        val days = arr.optInt(2, DAY_MASK_ALL)
        val active = if (start != 0 || end != 0 || days != 0) 1 else 0
        return SingleSparse(start, end, if (days == 0) DAY_MASK_ALL else days, active)
    }

    /**
     * Follows the same shape and padding rules as decodePeriodsForAllChannels, using the inactive
     * default for missing or non-object entries.
     */
    fun decodeSingleForAllChannels(singleJson: Any?, rozCount: Int): List<SingleSparse> {
        return when (singleJson) {
            is JSONObject -> listOf(decodeSingle(singleJson))
            is JSONArray -> buildList {
                for (i in 0 until singleJson.length()) {
                    add(
                        when (val e = singleJson.opt(i)) {
                            is JSONObject -> decodeSingle(e)
                            else -> SingleSparse(0, 0, DAY_MASK_ALL, 0)
                        }
                    )
                }
                while (size < rozCount) add(SingleSparse(0, 0, DAY_MASK_ALL, 0))
            }
            else -> List(rozCount.coerceAtLeast(0)) { SingleSparse(0, 0, DAY_MASK_ALL, 0) }
        }
    }

    /**
     * All-zero input writes n=0 and an empty array, which decodeSingle reads back as inactive. Any
     * non-zero value writes one triple.
     */
    fun encodeSingle(startTime: Int, endTime: Int, daysMask: Int): JSONObject {
        val allZero = startTime == 0 && endTime == 0 && daysMask == 0
        return JSONObject().apply {
            if (allZero) {
                put("n", 0)
                put("d", JSONArray())
            } else {
                put("n", 1)
                put("d", JSONArray().apply {
                    put(startTime)
                    put(endTime)
                    put(daysMask)
                })
            }
        }
    }

    /**
     * d may be the array itself or an object holding it under "values"; any other type counts as
     * missing data.
     */
    private fun sparseDataArray(sparse: JSONObject): JSONArray? =
        when (val d = sparse.opt("d")) {
            is JSONArray -> d
            is JSONObject -> d.optJSONArray("values")
            else -> null
        }
}
