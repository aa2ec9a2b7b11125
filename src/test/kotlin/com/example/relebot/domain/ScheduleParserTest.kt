/*
 * Checks ScheduleParser on both reply layouts for schedule data: sparse per/sgl objects and the
 * compact nested-array form chosen by per_f and sgl_f. It also checks the PeriodSparseCodec round
 * trip. parseRr builds a SchedulePool padded to rc channels; periodsForChannel and
 * singleTimeForChannel then read it with 1-based channel numbers.
 */
package com.example.relebot.domain

import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.model.SingleTimeResponse
import com.example.relebot.domain.parser.PeriodSparseCodec
import com.example.relebot.domain.parser.ScheduleParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleParserTest {

    @Test
    fun sparsePoolAndSingleTimeForChannel() {
        // Each per and sgl entry is one channel, in list order. A d array holds three numbers per
        // item, and here n matches the number of triples. A d that is not an array yields no
        // periods.
        val raw = """{"rc":2,"rr":[1,0],"or":[0,1],"per":[{"n":2,"d":[480,600,31,1320,120,96]},{"n":1,"d":{"values":[60,90]}}],
            "sgl":[{"n":0,"d":[]},{"n":1,"d":[700,800,0]}]}"""
        val pool = ScheduleParser.parseRr(JSONObject(raw), raw)
        // Triples map as (on, second value, mask) to SchedulePeriod(mask, on, second value), so
        // 480, 600, 31 becomes SchedulePeriod(31, 480, 600).
        val periods = listOf(listOf(SchedulePeriod(31, 480, 600), SchedulePeriod(96, 1320, 120)), emptyList())
        // The single time with mask 0 is stored with mask 127, as is the unset first channel.
        assertEquals(SchedulePool(2, listOf(1, 0), listOf(0, 1), periods, listOf(0, 700), listOf(0, 800), listOf(127, 127), raw), pool)
        // For a channel with a single time, the fourth value is 1.
        assertEquals(SingleTimeResponse(700, 800, 127, 1), ScheduleParser.singleTimeForChannel(pool, 2))
        // Channel 3 is past rc 2, so zeros, mask 127 and a fourth value of 0 come back.
        assertEquals(SingleTimeResponse(0, 0, 127, 0), ScheduleParser.singleTimeForChannel(pool, 3))
    }

    @Test
    fun compactPoolPadsChannelsAndDropsShortEvents() {
        // Compact per entries with fewer than three numbers, such as [1,2] and [60,90], are
        // dropped. sgl has only two triples for three channels.
        val raw = """{"rc":3,"per_f":"compact","per":[[[480,600,31],[1,2]],[],[[60,90]]],"sgl_f":"compact",
            "sgl":[[100,200,0],[0,0,5]],"or":[0]}"""
        val pool = ScheduleParser.parseRr(JSONObject(raw), raw)
        val periods = listOf(listOf(SchedulePeriod(31, 480, 600)), emptyList(), emptyList())
        assertEquals(
            SchedulePool(3, emptyList(), listOf(0), periods, listOf(100, 0, 0), listOf(200, 0, 0), listOf(127, 5, 127), raw),
            pool
        )
        // Channel 1 reads list index 0.
        assertEquals(periods[0], pool.periodsForChannel(1))
    }

    @Test
    fun sparseCodecRoundTripAndSingleTimeConfigured() {
        val ps = listOf(SchedulePeriod(1, 100, 200), SchedulePeriod(127, 2200, 600))
        assertEquals(ps, PeriodSparseCodec.decodePeriods(PeriodSparseCodec.encodeSchedulePeriods(ps)))
        // A zero mask decodes as 0x7F, and with on and off both 0 the fourth value is 0.
        assertEquals(PeriodSparseCodec.SingleSparse(0, 0, 0x7F, 0), PeriodSparseCodec.decodeSingle(PeriodSparseCodec.encodeSingle(0, 0, 0)))
        // Non-zero times keep their mask and set the fourth value to 1.
        assertEquals(PeriodSparseCodec.SingleSparse(5, 0, 3, 1), PeriodSparseCodec.decodeSingle(PeriodSparseCodec.encodeSingle(5, 0, 3)))
        // Configured follows the fourth value, not the times, so a start of 5 with the default
        // fourth value is still unconfigured.
        assertFalse(SingleTimeResponse(5, 0, 127).isConfigured())
        assertTrue(SingleTimeResponse(0, 0, 127, 2).isConfigured())
    }
}
