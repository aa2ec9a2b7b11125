/*
 * Feeds AutomationParser hand-written JSON with short wire keys and compares the whole parsed
 * response with one built by hand. Any field that is mapped, defaulted or padded differently
 * therefore breaks equals and fails the test.
 */
package com.example.relebot.domain

import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.DryContactChannel
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.parser.AutomationParser
import com.example.relebot.domain.protocol.AutomationActFlags
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationParserTest {

    @Test
    fun drMapsWireKeysLegacyGroupsFlatContactsAndSettings() {
        // With rc 3, every per-socket list has three entries; no humidity or light settings keys
        // appear.
        val dr = AutomationParser.parseDr(JSONObject("""{"rc":3,"te":[1,0,1],"ve":[0,1,0],"se":[0,0,1],
            "tx":[1,0,0],"vx":[0,0,1],"sx":[0,1,0],"or":[1,0,0],"rr":[0,1,0],"sc":[1,0,0],"cm":[0,1,0],"rg":[1,1,0],
            "de":[1,0,0],"dx":[0,1,0],"rx":[0,0,1],"ox":[1,1,0],"cu":[1,0,1],"cp":[0,1],"ca":[0],"ce":[[1,0,1]],
            "tct":[[300,30]],"cr":5,"tu":[1,0,1],"tv":[25,0,30],"tgi":[2,2,2]}"""))
        // lc equals the cm list; the expected value reuses it for chainMode and every group list
        // except the one taken from rg.
        val lc = listOf(0, 1, 0)
        val expected = AutomationDrResponse(
            rozCount = 3, tempEn = listOf(1, 0, 1), vlagaEn = listOf(0, 1, 0), svetEn = listOf(0, 0, 1),
            tempEvt = listOf(1, 0, 0), vlagaEvt = listOf(0, 0, 1), svetEvt = listOf(0, 1, 0),
            odnRasp = listOf(1, 0, 0), rozRasp = listOf(0, 1, 0), sensorCombine = listOf(1, 0, 0), chainMode = lc,
            groups = SourceGroupFlags(listOf(1, 1, 0), lc, lc, lc, lc, List(3) { lc }),
            ddvigEn = listOf(1, 0, 0), ddvigEvt = listOf(0, 1, 0), rozEvt = listOf(0, 0, 1), odnEvt = listOf(1, 1, 0),
            contacts = listOf(
                DryContactChannel(use = 1, action = List(5) { 0 }, en = listOf(1, 0, 1), hold = listOf(0, 30)),
                DryContactChannel(polarity = 1, action = List(5) { 1 }),
                DryContactChannel(use = 1, action = List(5) { 1 })
            ),
            contactRaw = 5,
            temp = AutomationSettings(AutomationType.TEMP, listOf(1, 0, 1), listOf(25, 0, 30), emptyList(), listOf(2, 2, 2), rozCount = 3),
            vlaga = null,
            svet = null
        )
        // One equals call over the whole response; on a mismatch the message prints both values.
        assertEquals(expected, dr)
    }

    @Test
    fun rrMapsWireKeysMatrixContactsCgPaddingAndActFlags() {
        // rc 2 with no ve or se keys, so vlagaEn and svetEn are expected empty. cg supplies only
        // the first row of the last group, and ca gives two of three contacts.
        val rr = AutomationParser.parseRr(JSONObject("""{"rc":2,"te":[1,0],"de":[0,1],"or":[2,0],"rr":[1,1],"sc":[1,1],
            "dx":[1,0],"rx":[0,1],"ox":[1,0],"cr":2,"cg":[[1,0]],"ca":[[2,0],[-1]],"pod_s":[0,1],"msg_c":[1],
            "sir_o":[1,1,1,1,1,1]}"""))
        // one is the two-socket [1,1] list, expected both where the payload sends it and where a
        // key is absent.
        val one = listOf(1, 1)
        // Starts from State defaults and changes only the cells that pod_s, sir_o and msg_c are
        // expected to set; every other flag must stay at its default.
        val act = AutomationActFlags.State().apply { pod[0][0] = 0; sir[1].fill(1); msgC[0] = 1 }
        val expected = AutomationRRResponse(
            tempEn = listOf(1, 0), vlagaEn = emptyList(), svetEn = emptyList(), ddvigEn = listOf(0, 1),
            odnRasp = listOf(2, 0), rozRasp = one, rozCount = 2, chainMode = one,
            groups = SourceGroupFlags(one, one, one, one, one, listOf(listOf(1, 0), one, one)),
            ddvigEvt = listOf(1, 0), rozEvt = listOf(0, 1), odnEvt = listOf(1, 0),
            contacts = listOf(DryContactChannel(action = listOf(1, 0)), DryContactChannel(action = listOf(1)), DryContactChannel()),
            contactRaw = 2, actFlags = act
        )
        // Fails if any padded group row, default contact or flag cell differs.
        assertEquals(expected, rr)
    }
}
