/*
 * Runs each LAN device service over UDP port 8081 against two devices on the phone's Wi-Fi: a
 * three-socket hall device and a five-socket garage device. Every test gets a rig whose receiver
 * is bound in setUp and released in tearDown, so the port is free again for the next test. Write
 * tests keep one order: write, force the command cache to refresh, read back and compare, then
 * write neutral values so later tests find the devices as before. Refused commands are checked to
 * come back as null or false values rather than as exceptions.
 */
package com.example.relebot.service

import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch.ChannelNameChange
import com.example.relebot.service.ServiceRig.Companion.GARAGE
import com.example.relebot.service.ServiceRig.Companion.HALL
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device jobs over the phone's Wi-Fi (UDP 8081) against the two device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LanDeviceServicesTest {
    private lateinit var rig: ServiceRig

    @Before
    fun setUp() {
        // startUdp blocks until the socket is bound and throws if that takes over 5 seconds.
        rig = ServiceRig().startUdp()
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun discoveryFindsBothDevicesOnWlanAndIgnoresRepliesFromThePhone() = runBlocking<Unit> {
        // Discovery runs in parallel so the loop below can inject replies while it listens; the
        // scan ends on its own.
        val scan = async { rig.discovery.discoverDevices(onlyLanInterfaces = true) }
        // An MN answer with a name from the phone's own address (its echo) must not become a device.
        DatagramSocket(InetSocketAddress("10.77.0.1", 0)).use { s ->
            val data = """{"DevMsg":"MN","name":"Phone","id":"P"}""".toByteArray()
            // Replies from the phone's own address keep going out until the scan finishes, so they
            // overlap whatever listening window discovery uses.
            while (!scan.isCompleted) {
                s.send(DatagramPacket(data, data.size, InetAddress.getByName("10.77.0.1"), ServiceRig.PORT))
                delay(250)
            }
        }
        // The scan returns the devices found together with the name of the interface it used.
        val (devices, iface) = scan.await()
        assertEquals(
            setOf("10.77.0.2" to "Relay-Hall", "10.77.0.3" to "Relay-Garage"),
            devices.map { it.ip to it.name }.toSet()
        )
        assertEquals("wlan0", iface)
    }

    @Test
    fun statusParsedAndSocketBatchSwitchesOrIsRefused() = runBlocking<Unit> {
        // From all sockets off, turning sockets 1 and 3 on gives roz [1, 0, 1]. Socket numbers
        // start at 1, list positions at 0.
        val switched = rig.status.sendRozBatchCommand(HALL, listOf(1 to 1, 3 to 1)).value!!
        assertEquals(listOf(1, 0, 1), switched.roz)
        val status = rig.status.requestStatus(HALL)
        assertEquals("1.6.1", status.device.protocolVersion)
        with(status.value!!) {
            assertEquals("Relay-Hall", name)
            assertEquals(3, rozCount)
            assertEquals(listOf(1, 0, 1), roz)
            assertNotNull(gradus)
        }
        // Socket 5 on a 3-socket device: the device refuses, the result carries no value.
        val refused = rig.status.sendRozBatchCommand(HALL, listOf(2 to 1, 5 to 1))
        assertNull(refused.value)
        assertEquals("bad_pin", JSONObject(refused.rawResponse!!).getString("error"))
        assertEquals(listOf(1, 0, 1), rig.status.requestStatus(HALL).value!!.roz)
        // Switches sockets 1 and 3 off again so later tests start with all sockets off.
        rig.status.sendRozBatchCommand(HALL, listOf(1 to 0, 3 to 0))
    }

    @Test
    fun schedulePoolWrittenAndReadBack() = runBlocking<Unit> {
        // The third value of each triple comes first in the SchedulePeriod read back below.
        assertTrue(rig.schedule.sendScheduleRw(HALL, 2, listOf(Triple(830, 1745, 31), Triple(2000, 2200, 96))).value!!)
        assertTrue(rig.schedule.sendSingleTimeRw(HALL, 3, 700, 710, 1).value!!)
        // The hall device has three channels, so a write for channel 4 returns false.
        assertFalse(rig.schedule.sendScheduleRw(HALL, 4, listOf(Triple(900, 1000, 1))).value!!)
        // Without forcing a refresh, the pool read could be answered from the cache filled before
        // the writes.
        rig.runner.forceNextCacheRefresh(CommandCacheKeys.schedulePool(HALL.commandIdentity()))
        val pool = rig.schedule.requestSchedulePool(HALL).value!!
        assertEquals(3, pool.rozCount)
        assertEquals(listOf(SchedulePeriod(31, 830, 1745), SchedulePeriod(96, 2000, 2200)), pool.periodsForChannel(2))
        // Single times are stored by zero-based index, so channel 3 sits at index 2.
        assertEquals(listOf(700, 710, 1), listOf(pool.singleStartTime[2], pool.singleEndTime[2], pool.singleDaysMask[2]))
        rig.schedule.sendScheduleRw(HALL, 2, emptyList())
        rig.schedule.sendSingleTimeRw(HALL, 3, 0, 0, 0)
    }

    @Test
    fun automationFlagsAndSensorRulesWrittenAndReadBack() = runBlocking<Unit> {
        // Builds one socket's flags from 0/1 values. Only the first contact can be enabled, and
        // only when contact is true.
        fun flags(t: Int, h: Int, l: Int, s: Int, o: Int, tEvt: Boolean = false, contact: Boolean = false) =
            AutomationSocketFlags(
                tempEnabled = t == 1, tempEvent = tEvt, humEnabled = h == 1, lightEnabled = l == 1,
                scheduleEnabled = s == 1, onceEnabled = o == 1, contactEn = listOf(contact, false, false)
            )
        val id = HALL.commandIdentity()
        val rule = SensorChannelWrite(listOf(1, 2, 0), listOf(25, 30, 0), listOf(1, 0, 0), listOf(2, 1, 0))
        val none = SensorChannelWrite(List(3) { 0 }, List(3) { 0 }, List(3) { 0 }, List(3) { 0 })
        // Socket 1 gets temperature with event, light, schedule and contact. Socket 2 gets
        // humidity and once. Socket 3 gets nothing.
        val written = listOf(flags(1, 0, 1, 1, 0, tEvt = true, contact = true), flags(0, 1, 0, 0, 1), flags(0, 0, 0, 0, 0))
        assertTrue(rig.automation.sendAutomationRW(HALL, written).value!!)
        assertTrue(
            rig.automation.sendAutomationDWAll(
                HALL, listOf(1, 0, 0), listOf(0, 1, 0), listOf(1, 0, 0), rule, none, none, listOf(0, 0, 0),
                tempEvt = listOf(1, 0, 0),
            ).value!!
        )
        // RR and DR are cached under separate keys, so both need a forced refresh.
        rig.runner.forceNextCacheRefresh(CommandCacheKeys.automationRr(id))
        rig.runner.forceNextCacheRefresh(CommandCacheKeys.automationDr(id))
        // Each list holds one value per socket in the order written: tempEn reflects socket 1's t,
        // vlagaEn socket 2's h, rozRasp socket 1's s and odnRasp socket 2's o.
        with(rig.automation.requestAutomationRR(HALL).value!!) {
            assertEquals(listOf(1, 0, 0), tempEn)
            assertEquals(listOf(1, 0, 0), tempEvt)
            assertEquals(listOf(0, 1, 0), vlagaEn)
            assertEquals(listOf(1, 0, 0), rozRasp)
            assertEquals(listOf(0, 1, 0), odnRasp)
        }
        // The temperature rule comes back as the four per-channel lists of rule, in the same
        // order.
        val temp = rig.automation.requestAutomationDRAll(HALL).value!!.temp!!
        assertEquals(listOf(listOf(1, 2, 0), listOf(25, 30, 0), listOf(1, 0, 0), listOf(2, 1, 0)),
            listOf(temp.uslovie, temp.value, temp.action, temp.gister))
        // A write the device refuses (more channels than it keeps) reports failure.
        assertFalse(rig.automation.sendAutomationDW(HALL, AutomationType.TEMP,
            List(6) { 1 }, List(6) { 1 }, List(6) { 1 }, List(6) { 1 }).value!!)
        // Clears the flags and rules again so the hall device returns to its neutral state.
        rig.automation.sendAutomationRW(HALL, List(3) { flags(0, 0, 0, 0, 0) })
        rig.automation.sendAutomationDWAll(HALL, List(3) { 0 }, List(3) { 0 }, List(3) { 0 }, none, none, none, listOf(0, 0, 0))
    }

    @Test
    fun deviceSettingsReadPatchedNamesAndTimeZoneWritten() = runBlocking<Unit> {
        val before = rig.settings.requestFullDeviceSettings(GARAGE).value!!
        assertEquals(listOf("Relay-Garage", "HomeNet"), listOf(before.device.name, before.client.ssid))
        assertEquals(5, before.device.rozCount)
        // ted alternates between 2 and 3, so the write changes the value whichever of them an
        // earlier run left on the device.
        val ted = if (before.device.tempEdit == 2) 3 else 2
        // The patch sets ted in the device block, renames socket 2 and renames contact 1.
        val patch = DeviceSettingsWwPatch.Result(
            networkBlock = null, networkBody = JSONObject(), deviceBody = JSONObject().put("ted", ted),
            rozNameChanges = listOf(ChannelNameChange(2, "Насос")),
            contactNameChanges = listOf(ChannelNameChange(1, "Дверь")),
        )
        assertNotNull(rig.settings.sendSettingsWwPatch(GARAGE, patch).value)
        assertNotNull(rig.settings.sendDeviceTz(GARAGE, 240).value)
        // Writes drop the cached settings, so this read goes to the device.
        with(rig.settings.requestFullDeviceSettings(GARAGE).value!!.device) {
            assertEquals(ted, tempEdit)
            // Names are read back by zero-based index: socket 2 is at index 1 and contact 1 at
            // index 0.
            assertEquals("Насос", rozNames[1])
            assertEquals("Дверь", contactNames[0])
            assertEquals(240, tz)
        }
        // The copy drops the ted change and the contact rename, leaving only one socket rename
        // with a name the device refuses, so the whole write returns null.
        val tooLong = patch.copy(deviceBody = JSONObject(), contactNameChanges = emptyList(),
            rozNameChanges = listOf(ChannelNameChange(3, "Очень длинное имя")))
        assertNull(rig.settings.sendSettingsWwPatch(GARAGE, tooLong).value)
        // A zone value of 5000 is refused, and 180 is written back afterwards.
        assertNull(rig.settings.sendDeviceTz(GARAGE, 5000).value)
        rig.settings.sendDeviceTz(GARAGE, 180)
    }

    @Test
    fun utilityCommandsErrorLogAndGraphArchives() = runBlocking<Unit> {
        assertTrue(JSONObject(rig.utility.sendUtilityCommand(HALL, "PN").value!!).has("uptime_s"))
        assertEquals(1, JSONObject(rig.utility.sendUtilityCommand(HALL, "NTP").value!!).getInt("ok"))
        // measureLink sends its own exchange to the hall device and reports ok when it gets an
        // answer.
        assertTrue(rig.utility.measureLink(HALL).ok)
        // A command the device does not know is answered with an error and lands in its error log.
        assertEquals("unknown action", JSONObject(rig.utility.sendUtilityCommand(HALL, "FOO").value!!).getString("error"))
        // The FOO command from the step above shows up in the error log as code 6.
        assertTrue(GraphDataParser.formatErrorLog(rig.utility.fetchErrorLog(HALL).value!!).contains("Код 6: Неизвестная команда"))
        assertEquals("Журнал ошибок очищен", GraphDataParser.parseClearErrorLog(rig.utility.clearErrorLog(HALL).value!!).message)
        assertEquals("Журнал ошибок пуст", GraphDataParser.formatErrorLog(rig.utility.fetchErrorLog(HALL).value!!))
        // The monthly archive (120 slots) comes in two pages and is cut to the 12 months shown.
        val monthly = rig.utility.fetchGraphValues(HALL, "monthly", "temp").value!!
        assertEquals(12, monthly.size)
        assertTrue(monthly.all { it.isFinite() })
        assertEquals(30, rig.utility.fetchGraphValues(HALL, "daily", "temp").value!!.size)
        // The garage has no light sensor: every hour slot is empty.
        assertTrue(rig.utility.fetchGraphValues(GARAGE, "hourly", "light").value!!.all { it.isNaN() })
    }

    @Test
    fun irCodesWrittenReadBackAndReadFromTheRemote() = runBlocking<Unit> {
        // nanoTime makes the code different on each run, so the read-back proves this write rather
        // than an earlier one.
        val code = "NEC:0x%08X".format(System.nanoTime().toInt())
        // Derived from the code's hash, this is another well-formed value that differs from code.
        val unsent = "NEC:0x%08X".format(code.hashCode())
        // Button 3 equals the baseline, so only button 2 is written.
        assertTrue(rig.ir.sendIRW(HALL, mapOf(2 to code, 3 to unsent), baseline = mapOf(3 to unsent)).value!!)
        val stored = rig.ir.requestIRR(HALL).value!!
        assertEquals(code, stored[2])
        // Button 3 was skipped because it matched the baseline, so the device still holds its
        // earlier value.
        assertNotEquals(unsent, stored[3])
        val read = rig.ir.readIrCodeFromRemote(HALL).rawResponse!!
        // Reading from the remote waits for a code, and the parser takes button 3's code from the
        // reply.
        assertTrue(rig.ir.parseIrCodeFromResponse(read, 3)!!.startsWith("NEC:0x"))
        // The garage's IR receiver is off: the device answers with an error, no code.
        val refused = rig.ir.readIrCodeFromRemote(GARAGE).rawResponse!!
        assertNull(rig.ir.parseIrCodeFromResponse(refused, 1))
        assertEquals("ИК-приёмник отключён в настройках устройства",
            rig.ir.formatIrDeviceError(JSONObject(refused).getString("error")))
    }
}
