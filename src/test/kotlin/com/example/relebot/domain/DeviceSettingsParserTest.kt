/*
 * Checks how DeviceSettingsParser joins the three RRR reply parts and turns the result into a
 * settings bundle. Each of partD, partC and partA carries one block: cfg_d, cfg_c or cfg_a.
 * mergeRrrResponses must receive all three before parseBundleFromRrr can build the device, client
 * and AP views, and networkProfileForUi then picks which network profile the screen shows.
 */
package com.example.relebot.domain

import com.example.relebot.domain.model.DeviceSettings
import com.example.relebot.domain.model.WifiMode
import com.example.relebot.domain.parser.DeviceSettingsParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsParserTest {

    /**
     * Its rn entry has a trailing space and its uid is empty; both shape the expected
     * DeviceSettings below.
     */
    private val partD = """{"DevMsg":"RRR","name":"R","meta":{},"cfg_d":{"at":1,"name":"Dev","port":8080,"ver":"2.0","uid":"",
        "max_u":1,"ms":0,"du":1,"tdd":30,"iu":1,"hw_t":1,"rc":4,"tz":3,"rn":["Lamp "]}}"""
    private val partC = """{"DevMsg":"RRR","name":"X","cfg_c":{"ssid":"Home","pw":"p","ip":"192.168.0.5","dns":"8.8.8.8","at":2}}"""
    private val partA = """{"DevMsg":"RRR","cfg_a":{"ssid":"AP","ip":"10.0.0.1"}}"""

    @Test
    fun mergeNeedsAllRrrPartsAndKeepsFirstName() {
        // The merged name is "R" from the first part, even though partC also sends "X".
        val merged = DeviceSettingsParser.mergeRrrResponses(listOf(partD, partC, partA))!!
        assertEquals("R", JSONObject(merged).getString("name"))
        // With cfg_a missing, the merge returns null instead of a partial object.
        assertNull(DeviceSettingsParser.mergeRrrResponses(listOf(partD, partC)))
        // One part whose DevMsg reads "RR" instead of "RRR" is enough to make the whole merge
        // null.
        assertNull(DeviceSettingsParser.mergeRrrResponses(listOf(partD, partC, partA.replace("RRR", "RR"))))
    }

    @Test
    fun bundleMapsBlocksToSettingsInOrder() {
        val merged = DeviceSettingsParser.mergeRrrResponses(listOf(partD, partC, partA))!!
        val b = DeviceSettingsParser.parseBundleFromRrr(merged)!!
        // rozNames is trimmed and padded to five entries, and contactNames is padded to three.
        // ssid, pass and ip stay empty because cfg_d holds none. The empty uid gives maxUserId
        // null but hasMaxUserIdKey true, while keys cfg_d lacks entirely, such as dns, come back
        // null with their flag false.
        val device = DeviceSettings(
            apType = 1, name = "Dev", port = 8080, verPo = "2.0", ssid = "", pass = "", ip = "", ipDns = null,
            hasIpDnsKey = false, maxUserId = null, hasMaxUserIdKey = true, maxUse = 1, hasMaxUseKey = true,
            messageSend = 0, hasMessageSendKey = true, ddvigUse = 1, hasDdvigUseKey = true, timeDdvig = 30,
            hasTimeDdvigKey = true, ddvigValue = null, hasDdvigValueKey = false, mqttUse = null, gsmUse = null,
            gsmApn = null, tempUse = null, tempEdit = null, vlagaUse = null, svetUse = null, irUse = 1, hasIrUseKey = true,
            hwTemp = 1, rozCount = 4, tz = 3, rozNames = listOf("Lamp", "", "", "", ""), contactNames = listOf("", "", ""),
            rawRequest = null, rawResponse = merged
        )
        assertEquals(device, b.device)
        // cfg_d's at value 1 selects the CLIENT mode.
        assertEquals(WifiMode.CLIENT, b.activeMode)
        // The at key inside cfg_c is not copied into the client profile.
        assertNull(b.client.apType)
        assertEquals("8.8.8.8", b.client.ipDns)
        // Only cfg_c has a dns key, so only the client profile reports it.
        assertTrue(b.client.hasIpDnsKey && !b.ap.hasIpDnsKey)
        // The AP profile shown in the UI takes both ssid and name from cfg_d's name and the port
        // from cfg_d, not the ssid "AP" stored in cfg_a.
        assertEquals(listOf("Dev", "Dev", 8080), b.networkProfileForUi(WifiMode.AP).let { listOf(it.ssid, it.name, it.port) })
        assertEquals("Home", b.networkProfileForUi(WifiMode.CLIENT).ssid)
        // A single unmerged part lacks cfg_c and cfg_a, so no bundle is built from it.
        assertNull(DeviceSettingsParser.parseBundleFromRrr(partD))
    }
}
