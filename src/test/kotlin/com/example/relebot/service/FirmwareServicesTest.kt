/*
 * Checks firmware delivery by two routes and the version comparisons behind update offers. The OTA
 * test arms the garage device, sends it a pull built from the cloud catalog's manifest, then polls
 * the cloud by session until the device reports its result. It then uploads images straight to the
 * device over HTTP and reads the flashed version back with a meta query. The rig is made inside
 * the test and closed in finally, so the UDP port is released even when an assertion fails.
 */
package com.example.relebot.service

import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.api.DeviceOtaResultResponse
import com.example.relebot.command.CommandFactory
import com.example.relebot.service.ServiceRig.Companion.GARAGE
import java.io.ByteArrayInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Firmware from the cloud catalog (OTA pull), over the LAN (HTTP upload) and version rules. */
@RunWith(RobolectricTestRunner::class)
class FirmwareServicesTest {

    @Test
    fun otaArmAndPullAcceptedResultReportedByCloudThenHttpUpload() = runBlocking {
        // The receiver is needed because the arm, pull and meta commands go to the garage device
        // over UDP.
        val rig = ServiceRig().startUdp()
        try {
            rig.login()
            // The cast throws unless the catalog answers with Ok, which makes the test fail at
            // this point.
            val manifest = (FirmwareCatalogService().fetchLatest() as FirmwareCatalogResult.Ok).manifest
            assertEquals("1.3.0", manifest.version)
            val armed = rig.runner.execute(GARAGE, CommandFactory.otaArmCommand(GARAGE)).value!!
            assertEquals("armed", JSONObject(armed).getString("status"))
            val since = System.currentTimeMillis()
            // Tying the session to the current time gives each run its own result row, and since
            // limits the lookup to rows newer than this pull.
            val session = "s$since"
            val pull = CommandFactory.otaPullCommand(
                GARAGE, manifest.url!!, manifest.sha256, manifest.size, force = true,
                session = session, targetVersion = manifest.version!!
            )
            val accepted = JSONObject(rig.runner.execute(GARAGE, pull).value!!)
            assertEquals(listOf("accepted", session), listOf(accepted.getString("status"), accepted.getString("session")))
            var row: DeviceOtaResultResponse? = null
            // Polls up to 60 times at 500 ms, about 30 seconds, and stops early once the row is
            // "ready". If it never gets there, the assertion below fails on a null or unfinished
            // row.
            for (i in 0 until 60) {
                row = rig.apiCommandRepository.fetchDeviceOtaResultBySession(since, session)
                if (row?.status == "ready") break
                delay(500)
            }
            assertEquals(listOf("ota_done", "1.3.0"), listOf(row!!.result!!.type, row.result!!.installed_version))

            // LAN upload: an image without the ESP magic byte is refused, a proper one is flashed.
            val ota = FirmwareOtaService()
            // 4096 zero bytes lack the leading 0xE9 byte, so the upload is refused with errorCode
            // 10.
            val bad = ota.uploadFirmware("10.77.0.3", ByteArrayInputStream(ByteArray(4096)), "bad.bin", 4096)
            assertFalse(bad.success)
            assertEquals(10, bad.errorCode)
            // The image starts with 0xE9 and three more header bytes, followed by a text line
            // whose version 1.2.0 the meta query reports after flashing.
            val image = byteArrayOf(0xE9.toByte(), 3, 2, 0x20) + "RELEBOT-FW 1.2.0\n".toByteArray() + ByteArray(4096)
            val sent = mutableListOf<Long>()
            // The progress callback records the bytes sent so far, and the last count must reach
            // the full image size.
            val ok = ota.uploadFirmware("10.77.0.3", ByteArrayInputStream(image), "relebot.bin", image.size.toLong()) { s, _ -> sent += s }
            assertTrue(ok.userMessage, ok.success)
            assertTrue(sent.last() >= image.size)
            val meta = rig.runner.execute(GARAGE, CommandFactory.rrrCommand(GARAGE, listOf("meta"))).value!!
            assertEquals("1.2.0", JSONObject(meta).getString("ver"))
        } finally {
            rig.close()
        }
    }

    @Test
    fun firmwareAndAppVersionComparison() = runBlocking {
        // Components compare as numbers, not text, so 10 beats 9 in the second place.
        assertTrue(compareFirmwareVersions("1.10.0", "1.9.2") > 0)
        assertEquals(0, compareFirmwareVersions("1.3", "1.3.0"))
        // An unknown device version counts as older: install is offered, never forced.
        assertTrue(compareFirmwareVersions(null, "1.0.0") < 0)
        // In 1.0.68 against 1.1 the second component decides: 0 is less than 1.
        assertTrue(AppUpdateManager.compareVersions("1.0.68", "1.1") < 0)
        // The cloud's current release (1.0.69) is newer than the app's 1.0.68.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The callback does nothing here. check asks the cloud for the latest release and compares
        // it with the app's version.
        val check = AppUpdateManager(activity) {}.check()
        assertEquals("1.0.69", check.latest!!.version)
        assertTrue(check.updateAvailable)
    }
}
