/*
 * Checks how device JSON replies become app models. StatusParser handles status replies, RozParser
 * handles socket-switch replies, and DeviceParser handles MN discovery replies and
 * protocol-version updates. Each parser reads short wire keys into named fields, builds a Russian
 * summary message and returns null for replies it should not handle.
 */
package com.example.relebot.domain

import com.example.relebot.Device
import com.example.relebot.domain.model.DeviceStatus
import com.example.relebot.domain.model.RozResult
import com.example.relebot.domain.parser.DeviceParser
import com.example.relebot.domain.parser.RozParser
import com.example.relebot.domain.parser.StatusParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusRozParserTest {

    @Test
    fun statusMapsEveryWireKeyToItsField() {
        // t uses a decimal comma, and h and l are plain numbers; rn has a trailing space.
        val raw = """{"DevMsg":"RW","action":"status","name":"R1","dtm":"12:00","t":"21,5","h":40,"l":300.7,
            "te":[1,0],"ve":[0,1],"se":[1,1],"roz":[1,0],"rr":[1,0],"or":[0,1],"mc":[0,1],"ce":[[1,0],[0,1]],
            "cu":[1,0,1],"cr":3,"cs":5,"rc":2,"tz":3,"rn":["A ","B"],"cn":["x"]}"""
        // "21,5" is read as 21.5 and 300.7 is cut to 300. Names are trimmed and padded to five and
        // three entries. The message joins the name and dtm.
        val expected = DeviceStatus(
            name = "R1", message = "R1 ответил, время -12:00", gradus = 21.5, vlaga = 40.0, svet = 300,
            gradusEn = listOf(1, 0), vlagaEn = listOf(0, 1), svetEn = listOf(1, 1), roz = listOf(1, 0),
            rozRasp = listOf(1, 0), odnRasp = listOf(0, 1), manualControl = listOf(0, 1),
            contactEn = listOf(listOf(1, 0), listOf(0, 1)), contactUse = listOf(1, 0, 1), contactRaw = 3,
            contactActive = 5, rozCount = 2, tz = 3, rozNames = listOf("A", "B", "", "", ""),
            contactNames = listOf("x", "", ""), rawJson = raw
        )
        assertEquals(expected, StatusParser.parseStatusJson(raw))
    }

    @Test
    fun statusMessagePriorityAndReplyFilter() {
        // Lower-case DevMsg and a padded, mixed-case action are still accepted.
        fun msg(body: String) = StatusParser.fromJson("""{"DevMsg":"rw","action":" Status ","name":"R1",$body}""")?.message
        // An explicit msg wins over every built message.
        assertEquals("Hi", msg(""""msg":"Hi","tsync":0"""))
        // tsync 0 gives the clock-failure text instead of the plain reply message.
        assertEquals("R1 Часы сбой", msg(""""tsync":0,"dtm":"1""""))
        assertEquals("R1 ответил", msg(""""x":1"""))
        // Only RW replies with a status action are parsed, and invalid JSON gives null.
        assertNull(StatusParser.fromJson("""{"DevMsg":"RR","action":"status"}"""))
        assertNull(StatusParser.fromJson("not json"))
    }

    @Test
    fun rozMapsWireKeysAndBuildsMessage() {
        val r = RozParser.parse("""{"roz":[1,0],"rr":[0,1],"or":[1],"mc":[0],"te":[1],"ve":[0],"se":[1],"n":2,"dtm":"10:00"}""")
        // n and dtm make up the plural message, and lists missing from the reply stay unset.
        assertEquals(
            RozResult(listOf(1, 0), listOf(0, 1), "Розетки переключены (2) 10:00", listOf(1), listOf(0), listOf(1), listOf(0), listOf(1)),
            r
        )
        // A reply with no roz list but with ok gives empty lists and the singular message.
        assertEquals(RozResult(emptyList(), emptyList(), "Розетка переключена"), RozParser.parse("""{"ok":true}"""))
        // msg replaces the built text even when n is present.
        assertEquals("Done", RozParser.parse("""{"roz":[1],"msg":"Done","n":3}""")?.message)
        // Any error key makes the reply null, even with roz present, and an empty object is null
        // as well.
        assertNull(RozParser.parse("""{"error":"x","roz":[1]}"""))
        assertNull(RozParser.parse("{}"))
    }

    @Test
    fun mnReplyAndProtocolVersionUpdate() {
        // A blank prot_v becomes a null version, and the device is marked online.
        assertEquals(
            Device("R1", "1.2.3.4", 80, null, isOnline = true),
            DeviceParser.parseMnDevice("""{"DevMsg":"MN","name":"R1","prot_v":" "}""", "1.2.3.4", 80)
        )
        // An MN reply with an empty name yields no device.
        assertNull(DeviceParser.parseMnDevice("""{"DevMsg":"MN","name":""}""", "1.2.3.4", 80))
        val old = Device("R1", "ip", protocolVersion = "1.0")
        // A new prot_v gives a copy with that version, marked online.
        assertEquals(old.copy(protocolVersion = "1.1", isOnline = true), DeviceParser.updateProtocolVersion(old, """{"prot_v":"1.1"}"""))
        val online = old.copy(isOnline = true)
        // With no prot_v and the device already online, the same instance comes back unchanged.
        assertSame(online, DeviceParser.updateProtocolVersion(online, "{}"))
    }
}
