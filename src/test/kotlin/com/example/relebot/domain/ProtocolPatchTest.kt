/*
 * Checks the builders that turn edited values into the JSON patches sent to the device. Each
 * builder compares current values with a baseline and emits only the keys that differ, except
 * where noted: contact lists go out in full, and sensors are sent in full when no baseline exists.
 * RrrMultipart decides whether a multipart reply needs more UDP parts and merges them. Results are
 * compared via norm, so key order never matters.
 */
package com.example.relebot.domain

import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.model.WifiMode
import com.example.relebot.domain.parser.DeviceSettingsParser
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.domain.protocol.AutomationSensorsWwPatch
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch.ChannelNameChange
import com.example.relebot.domain.protocol.RrrMultipart
import com.example.relebot.service.DryContactsWrite
import com.example.relebot.service.SensorChannelWrite
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolPatchTest {

    /**
     * Turns every value into its toString form, so nested arrays compare by their JSON text and
     * key order is ignored.
     */
    private fun norm(o: JSONObject) = o.keys().asSequence().associateWith { o.get(it).toString() }
    private fun assertJson(expected: String, actual: JSONObject) = assertEquals(norm(JSONObject(expected)), norm(actual))

    private val z = listOf(0, 0, 0)
    /**
     * Short and nested lists here are expanded by the builder into full three-contact grids, as
     * the expected JSON below shows.
     */
    private val dcw = DryContactsWrite(listOf(1, 0, 0), z, z, listOf(listOf(0, 5)), z, listOf(listOf(1)), listOf(listOf(300, 10)))

    @Test
    fun flagsPatchSendsChangedListsGroupsAndFullContacts() {
        // This baseline has no contacts, so the contact lists are sent whole.
        val base = AutomationFlagsWwPatch.Baseline(
            tempEn = listOf(1, 0, 0), vlagaEn = z, svetEn = z, odnRasp = z, rozRasp = listOf(1, 1, 1), ddvigEvt = listOf(0, 1, 0)
        )
        // tempEn, odnRasp and rozRasp match the baseline and are left out. svetEn differs only in
        // a fourth entry beyond the three channels, and no se key is produced. ddvigEvt [0,1,0]
        // against an empty list produces dx [0,0,0].
        val body = AutomationFlagsWwPatch.build(
            3, listOf(1, 0, 0), listOf(0, 1), listOf(0, 0, 0, 1), emptyList(), emptyList(), emptyList(), z, listOf(1, 1, 1), base,
            groups = SourceGroupFlags(rozGrp = listOf(1), contactGrp = listOf(emptyList(), listOf(0, 1))), contacts = dcw
        )
        // rozGrp [1] is padded to rg [1,0,0], and contactGrp becomes a 3×3 cg grid. The contact
        // keys cu, cp, cmo, cx, ca, ce and tct come from dcw.
        assertJson(
            """{"ve":[0,1],"dx":[0,0,0],"rg":[1,0,0],"cg":[[0,0,0],[0,1,0],[0,0,0]],"cu":[1,0,0],"cp":[0,0,0],"cmo":[0,0,0],
            "cx":[0,0,0],"ca":[[0,1,1],[1,1,1],[1,1,1]],"ce":[[1,0,0],[0,0,0],[0,0,0]],"tct":[[0,10,0],[0,0,0],[0,0,0]]}""",
            body
        )
    }

    @Test
    fun flagsPatchIsEmptyWhenUnchangedAndClearsDdvigAgainstNonZeroBaseline() {
        // With contacts in the baseline, equal contact values produce no contact keys.
        val base = AutomationFlagsWwPatch.Baseline(z, z, z, odnRasp = z, rozRasp = z, ddvigEn = z, contacts = dcw)
        fun build(b: AutomationFlagsWwPatch.Baseline) =
            AutomationFlagsWwPatch.build(3, z, z, z, emptyList(), emptyList(), emptyList(), z, z, b, contacts = dcw.copy())
        // When nothing differs, the patch is an empty object, length 0.
        assertEquals(0, build(base).length())
        // Zero values are still sent when the baseline holds a non-zero entry, which clears ddvig.
        assertJson("""{"de":[0,0,0]}""", build(base.copy(ddvigEn = listOf(1, 0, 0))))
    }

    @Test
    fun sensorsPatchWithoutBaselineSendsAllKeys() {
        val w = SensorChannelWrite(listOf(1, 0), listOf(20, 30), listOf(1, 0), listOf(2, 2))
        // Without a baseline, every chunk is sent. Chunk 0 holds the enable and chain lists cut to
        // the two channels, for example te [1,0,1] becomes [1,0]. One chunk per sensor follows.
        val chunks = AutomationSensorsWwPatch.buildChunks(2, listOf(1, 0, 1), listOf(0, 0), listOf(1, 1), listOf(1, 0, 1), w, w, w, null)
        assertJson("""{"te":[1,0],"ve":[0,0],"se":[1,1],"tx":[],"vx":[],"sx":[],"sc":[1,0],"cm":[1,0]}""", chunks[0])
        // Each sensor chunk has keys built from the sensor's first letter, the fields u, v, a and
        // gi, and an optional suffix 2, for example tu, tgi2 and vu2: eight keys per sensor.
        assertEquals(
            listOf("tu", "vu", "su").map { p -> listOf("", "2").flatMap { s -> listOf("u", "v", "a", "gi").map { "${p[0]}$it$s" } }.toSet() },
            chunks.drop(1).map { it.keys().asSequence().toSet() }
        )
        // The first rule group carries w's lists, and the second group goes out as empty arrays.
        assertJson("""{"vu":[1,0],"vv":[20,30],"va":[1,0],"vgi":[2,2],"vu2":[],"vv2":[],"va2":[],"vgi2":[]}""", chunks[2])
    }

    @Test
    fun sensorsPatchWithBaselineSendsOnlyChangedRuleGroups() {
        val base = AutomationDrResponse(
            rozCount = 2, tempEn = listOf(1, 0), vlagaEn = listOf(0, 0), svetEn = listOf(0, 0), odnRasp = emptyList(),
            rozRasp = emptyList(), chainMode = listOf(1, 0),
            temp = AutomationSettings(AutomationType.TEMP, listOf(1, 1), listOf(20, 30), listOf(1, 0), listOf(2, 2)),
            vlaga = AutomationSettings(AutomationType.VLAGA, listOf(0, 0), listOf(50, 50), listOf(1, 1), listOf(5, 5)),
            svet = null
        )
        // Against the baseline, only te and the temperature rule (tv 30 to 31) changed. Humidity
        // matches and is left out. svet has no baseline, so it is sent in full.
        val chunks = AutomationSensorsWwPatch.buildChunks(
            2, listOf(1, 1), listOf(0, 0), listOf(0, 0), listOf(1, 0),
            SensorChannelWrite(listOf(1, 1), listOf(20, 31), listOf(1, 0), listOf(2, 2)),
            SensorChannelWrite(listOf(0, 0), listOf(50, 50), listOf(1, 1), listOf(5, 5)),
            SensorChannelWrite(z, z, z, z), base
        )
        assertEquals(3, chunks.size)
        // chainMode equals the baseline [1,0], so no cm key appears.
        assertJson("""{"te":[1,1]}""", chunks[0])
        // The temperature chunk holds only the changed first group; no suffix-2 keys appear.
        assertJson("""{"tu":[1,1],"tv":[20,31],"ta":[1,0],"tgi":[2,2]}""", chunks[1])
        // The unbaselined light chunk carries all eight keys.
        assertEquals(8, chunks[2].length())
        assertTrue(chunks[2].has("su") && chunks[2].has("sgi2"))
    }

    @Test
    fun deviceSettingsPatchPerModeAndLabels() {
        // A single RRR body that holds all three blocks parses directly, without a merge step.
        val rrr = """{"DevMsg":"RRR","cfg_d":{"at":2,"name":"Dev","port":80,"uid":"u1","max_u":0,"ms":0,"mu":0,"tu_use":1,
            "ted":5,"rc":3,"rn":["A","B"],"cn":["In1"]},"cfg_c":{"ssid":"Home","pw":"p","ip":"0.0.0.0","dns":""},
            "cfg_a":{"ssid":"AP","pw":"ap","ip":"10.0.0.1"}}"""
        val bundle = DeviceSettingsParser.parseBundleFromRrr(rrr)!!
        val form = DeviceSettingsWwPatch.FormValues(
            "Dev2", null, "Home2", "p", "192.168.1.9", "8.8.8.8", "u1", true, true, "", true, true, 10, true, false, 5,
            true, false, false, 7, listOf("", "B2"), listOf("In1")
        )
        val r = DeviceSettingsWwPatch.build(bundle, WifiMode.CLIENT, form, liveIpFallback = "192.168.1.9")
        assertEquals("cfg_c", r.networkBlock)
        assertJson("""{"ssid":"Home2","dns":"8.8.8.8"}""", r.networkBody)
        // at switches from 2 to 1 because CLIENT was chosen; mu and ms become 1 from the form's
        // true flags.
        assertJson("""{"at":1,"name":"Dev2","mu":1,"ms":1}""", r.deviceBody)
        // Channel numbers start at 1, so the second name is channel 2.
        assertEquals(listOf(ChannelNameChange(2, "B2")), r.rozNameChanges)
        // Clearing a name to an empty string is not sent. It is reported as skipped, and the old
        // name "A" stays in effectiveRozNames, which is padded to five.
        assertEquals(listOf(ChannelNameChange(1, "A")), r.skippedRozClears)
        assertEquals(listOf("A", "B2", "", "", ""), r.effectiveRozNames)
        assertTrue(r.contactNameChanges.isEmpty() && r.hasChanges)
        // In AP mode, with every field equal to the stored values, no network block or device keys
        // come out and hasChanges is false.
        val ap = DeviceSettingsWwPatch.build(bundle, WifiMode.AP, form.copy(pass = "ap", ip = "10.0.0.1", name = "Dev", mqttUse = false, messageSend = false, rozNames = listOf("", "B")))
        assertNull(ap.networkBlock)
        assertEquals(0, ap.deviceBody.length())
        assertFalse(ap.hasChanges)
    }

    @Test
    fun actFlagsPatchSendsWholeChangedRows() {
        // Each changed array is sent whole, not just the edited cell, and arrays equal to the
        // defaults are left out.
        val cur = AutomationActFlags.State().apply { pod[2][1] = 0; sir[3][0] = 1; sirC[0] = 1 }
        assertJson(
            """{"pod_m":[1,0,1,1,1],"sir_t":[1,0,0,0,0],"sir_c":[1,0,0]}""",
            AutomationActFlags.buildPatch(cur, AutomationActFlags.State())
        )
        // An identical copy yields an empty patch.
        assertEquals(0, AutomationActFlags.buildPatch(cur, cur.copy()).length())
    }

    @Test
    fun rrrMultipartCollectAndMerge() {
        // Part 2 of 3 with no packed list still needs UDP collection.
        assertTrue(RrrMultipart.needsUdpCollect(JSONObject("""{"ps":3,"p":2}""")))
        // The last part with more set to 0 ends collection.
        assertFalse(RrrMultipart.needsUdpCollect(JSONObject("""{"ps":3,"p":3,"more":0}""")))
        // A packed mp list means the reply already carries the other parts, so nothing more is
        // collected.
        assertFalse(RrrMultipart.needsUdpCollect(JSONObject("""{"ps":3,"p":1,"mp":[]}""")))
        // mp objects are merged over the base in order, so "a" becomes 3. The non-object entry 5
        // is skipped, and p and ps are dropped.
        assertJson("""{"a":3,"b":2}""", RrrMultipart.expandPackedOrPass(JSONObject("""{"a":1,"p":1,"ps":2,"mp":[{"b":2},{"a":3},5]}""")))
        // Parts are applied in p order, so part 2's x overrides part 1's even though part 2 is
        // listed first. The p and more keys are removed.
        assertJson(
            """{"x":2,"y":1}""",
            RrrMultipart.mergeParts(listOf(JSONObject("""{"p":2,"x":2,"more":0}"""), JSONObject("""{"p":1,"x":1,"y":1}""")))
        )
    }
}
