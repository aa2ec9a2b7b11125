/*
 * Drives MainActivity end to end under Robolectric through MainScreenRig. The devices it talks to
 * answer UDP on port 8081, and the cloud API is reached over HTTPS. Each test builds its own rig,
 * waits on screen or journal conditions with rig.idleUntil instead of fixed sleeps, and then
 * checks the device state directly with device() or the server state with get(). tearDown closes
 * the rig and puts Hall back to three sockets, all off, which the socket assertions count on.
 * devicesStopped freezes the device process by its pid so that requests queue up unanswered, for
 * cases that depend on timing.
 */
package com.example.relebot.jobs

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.example.relebot.Device
import com.example.relebot.LoginActivity
import com.example.relebot.MainActivity
import com.example.relebot.MainScreenRig
import com.example.relebot.R
import com.example.relebot.api.TokenManager
import com.example.relebot.ui.theme.ThemeColors
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {
    /**
     * Assigned first thing in every test; tearDown calls close() on it unconditionally.
     */
    private lateinit var rig: MainScreenRig
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the adapter's current list, including after a rescan.
     */
    private val items get() = rig.activity.deviceAdapter.items

    @After
    fun tearDown() {
        // If the Hall reset below gets no reply within device()'s 5 s timeout, it throws and the
        // test fails from tearDown.
        rig.close()
        // Hall back to its start state, also when a test stopped halfway.
        device(HALL, """{"DevMsg":"WW","cfg_d":{"rc":3},"roz":[0,0,0],"mc":[0,0,0]}""")
    }

    @Test
    fun startListsBothDevicesSelectsOneAndShowsItsStatus() {
        rig = MainScreenRig()
        // "-" is the placeholder the temperature keeps until a status reply has been shown.
        rig.idleUntil("status shown") { rig.binding.tvValueGradus.text.toString() != "-" }
        assertEquals(setOf("Relay-Hall", "Relay-Garage"), items.map { it.name }.toSet())
        // Only checks that the header matches whichever device got selected, not which one it is.
        assertEquals(rig.activity.currentDevice?.name, rig.binding.tvDeviceInfoTitle.text.toString())
    }

    @Test
    fun rescanByButtonAndBySwipeDownListsBothDevicesAgain() {
        rig = MainScreenRig()
        // Kept so the test can show that rescans leave the selection unchanged.
        val selected = rig.activity.currentDevice
        // From here on, scans() counts only the finished-scan lines written after this point.
        markJournal()
        fun scans() = journal().count { "Найдено устройств: 2" in it }
        rig.binding.btnRefreshDevices.performClick()
        // Waiting for both the new line and an idle progress bar keeps the swipe from landing on a
        // scan that is still running.
        rig.idleUntil("rescan by the button") { scans() == 1 && !busy() }
        swipeDown(rig.binding.tvDevicesTitle)
        rig.idleUntil("rescan by a swipe down") { scans() == 2 && !busy() }
        assertEquals(setOf("10.77.0.2", "10.77.0.3"), items.map { it.ip }.toSet())
        assertEquals(selected, rig.activity.currentDevice)

        // With the devices silent a rescan finds nothing and offers the extended search, which finds them once they answer.
        fun search() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btnSearch)
        // With the device process frozen, the rescan collects no answers at all.
        devicesStopped {
            rig.binding.btnRefreshDevices.performClick()
            // The scan must run out its wait with no answers before the dialog appears, hence the
            // 30 s limit.
            rig.idleUntil("extended search offered", 30_000) { search() != null }
            assertTrue(items.isEmpty())
        }
        // Pressed after the devices have been resumed, so the extended search gets answers.
        search()!!.performClick()
        rig.idleUntil("found by the extended search", 30_000) { scans() == 3 && !busy() }
        assertEquals(setOf("10.77.0.2", "10.77.0.3"), items.map { it.ip }.toSet())
    }

    @Test
    fun selectingTheOtherDeviceShowsItsSensorsAndSockets() {
        rig = MainScreenRig()
        // With exactly two devices listed, this is the one that is not selected.
        val other = items.first { it != rig.activity.currentDevice }
        clickRow { it == other }
        // Read straight from the device, to compare with what the screen shows.
        val st = device(other.ip, STATUS)
        rig.idleUntil("status of ${other.name}") { !busy() && rig.binding.tvValueGradus.text.toString() != "-" }
        assertEquals(other.name, rig.binding.tvDeviceInfoTitle.text.toString())
        val rc = st.getInt("rc")
        val rn = st.getJSONArray("rn")
        val rows = with(rig.binding) { listOf(rozRow1, rozRow2, rozRow3, rozRow4, rozRow5) }
        val names = with(rig.binding) { listOf(tvRozName1, tvRozName2, tvRozName3, tvRozName4, tvRozName5) }
        // Of the five socket rows, exactly rc are visible.
        assertEquals(rc, rows.count { it.visibility == View.VISIBLE })
        // Blank or missing names fall back to a numbered label; for example, rc=3 with rn
        // ["Lamp",""] gives "Lamp", "Розетка 2", "Розетка 3".
        assertEquals(List(rc) { rn.optString(it).ifBlank { "Розетка ${it + 1}" } }, names.take(rc).map { it.text.toString() })
        // The light sensor is shown only where the device has one.
        assertEquals(!st.has("l"), rig.binding.tvValueSvet.text.toString() == "-")
    }

    @Test
    fun switchingSocketsIsBatchedAndChangesTheDevice() {
        rig = MainScreenRig()
        clickRow { it.ip == HALL }
        // Waits for Hall's own status reply before the journal is marked.
        rig.idleUntil("Hall selected") { !busy() && rig.binding.tvDeviceInfoTitle.text.toString() == "Relay-Hall" }
        markJournal()
        // Tapped while Hall's status request still waits for the device: the switch command goes out after it.
        devicesStopped {
            clickRow { it.ip == HALL }
            rig.binding.switchRoz1.performClick()
            rig.binding.switchRoz2.performClick()
            // Advances the main looper 2.1 s while the devices are still frozen, so the batch is
            // ready before anything can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        }
        settleBatch()
        // Starting from all off, as tearDown leaves it, sockets 1 and 2 are on and socket 3 stays
        // off.
        assertEquals(listOf(1, 1, 0), roz(HALL))
        // One journal line with the count 2 shows that both taps went out as a single batch.
        assertTrue(journal().any { "Розетки переключены (2)" in it })
        rig.binding.switchRoz1.performClick()
        rig.binding.switchRoz2.performClick()
        settleBatch()
        assertEquals(listOf(0, 0, 0), roz(HALL))

        // Hall set to two sockets elsewhere: it refuses the third, whose switch goes back with a message.
        device(HALL, """{"DevMsg":"WW","cfg_d":{"rc":2}}""")
        rig.binding.switchRoz3.performClick()
        settleBatch()
        assertFalse(rig.binding.switchRoz3.isChecked)
        assertEquals("Не удалось переключить розетки", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWhileACloudCommandRunsCancelsItAlsoOnTheServer() {
        // Logged in, so the list also holds cloud entries that carry an apiDeviceId.
        rig = MainScreenRig(loggedIn = true)
        markJournal()
        // Another phone runs the relay test on Garage: the device answers nothing else meanwhile.
        repeat(2) { send(GARAGE, """{"DevMsg":"RW","action":"rly_test"}""") }
        clickRow { it.apiDeviceId == GARAGE_ID }
        // The command must be confirmed on the server before the back press, so there is something
        // to cancel.
        rig.idleUntil("status sent through the cloud") { journal().any { "подтвердил команду #" in it } }
        rig.activity.onBackPressedDispatcher.onBackPressed()
        rig.idleUntil("cancelled on the server") { journal().any { "API: отмена команды #" in it } }
        assertTrue(journal().any { "Ожидание ответа отменено" in it })
        // Back only cancels the wait; the screen stays open.
        assertFalse(rig.activity.isFinishing)
        val commands = JSONObject(get("device/$GARAGE_ID/commands")).getJSONArray("commands")
        assertEquals("cancelled", commands.getJSONObject(0).getString("status"))
    }

    @Test
    fun aCloudDeviceShowsItsStatusAndSwitchesThroughTheCloud() {
        rig = MainScreenRig(loggedIn = true)
        clickRow { it.apiDeviceId == HALL_ID }
        // Idle plus an "executed" command on the server means the status really went through the
        // cloud.
        rig.idleUntil("status through the cloud") { !busy() && get("device/$HALL_ID/commands").contains("executed") }
        assertEquals(HALL_ID, rig.activity.currentDevice?.apiDeviceId)
        assertEquals("Через сервер (API)", rig.binding.tvDeviceInfoSubtitle.text.toString())
        assertTrue(rig.binding.tvValueGradus.text.toString() != "-")
        rig.binding.switchRoz3.performClick()
        settleBatch()
        // Socket 3 changed on the device itself, although the command went through the server.
        assertEquals(listOf(0, 0, 1), roz(HALL))
        rig.binding.switchRoz3.performClick()
        settleBatch()
        assertEquals(listOf(0, 0, 0), roz(HALL))
        val sent = JSONObject(get("device/$HALL_ID/commands")).getJSONArray("commands")
        // The status was sent first, at selection, yet it is listed last, so the list reads newest
        // first; each toggle went as its own "mv".
        assertEquals(listOf("mv", "mv", "status"), List(sent.length()) { sent.getJSONObject(it).getJSONObject("command").getString("action") })
    }

    @Test
    fun aThemePresetFromTheSettingsMenuIsAppliedAndKeptAfterRecreate() {
        rig = MainScreenRig()
        try {
            // The settings dialog opens from the menu item.
            shadowOf(rig.activity).clickMenuItem(R.id.action_menu)
            val dialog = rig.latestDialog()
            // The preset list lives in a section that opens when its header is tapped.
            dialog.findViewById<View>(R.id.themeSectionHeader).performClick()
            val list = dialog.findViewById<LinearLayout>(R.id.themePresetList)
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvThemePresetLabel).text == app.getString(R.string.theme_dark) }
                .performClick()
            // Lets the click's posted work run, so the preset has been applied before the colour
            // is read.
            shadowOf(Looper.getMainLooper()).idle()
            val dark = ContextCompat.getColor(app, R.color.palette_dark_bg)
            assertEquals(dark, ThemeColors.bg(rig.activity))
            // The dark preset also switches the process-wide night mode.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            // After recreate the dark background must come from kept settings, not from the old
            // activity.
            rig.controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(dark, ThemeColors.bg(rig.activity))
        } finally {
            // Night mode is static for the whole process, so it is reset even if an assertion
            // failed.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    @Test
    fun logoutOpensLoginAndALoginBringsBackTheCloudDevices() {
        rig = MainScreenRig(loggedIn = true)
        assertEquals(setOf(HALL_ID, GARAGE_ID), items.mapNotNull { it.apiDeviceId }.toSet())
        shadowOf(rig.activity).clickMenuItem(R.id.action_menu)
        rig.latestDialog().findViewById<View>(R.id.btnLogout).performClick()
        // Pops the intent that logout started, so later calls see only newer starts.
        val toLogin = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component?.className)
        assertTrue(rig.activity.isFinishing)
        assertFalse(TokenManager.isLoggedIn())
        // The finished activity is taken down by hand; tearDown still closes the rig.
        rig.controller.pause().stop().destroy()
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup()
        login.get().findViewById<EditText>(R.id.etUsername).setText("demo")
        login.get().findViewById<EditText>(R.id.etPassword).setText("demo1234")
        login.get().findViewById<View>(R.id.btnLogin).performClick()
        // LoginActivity finishes only after a successful login.
        rig.idleUntil("logged in") { login.get().isFinishing }
        val toMain = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        login.pause().stop().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup()
        try {
            // Two cloud entries plus two Wi-Fi entries, four rows in all.
            rig.idleUntil("cloud and Wi-Fi devices merged") {
                main.get().deviceAdapter.items.count { it.isApi } == 2 && main.get().deviceAdapter.items.count { !it.isApi } == 2
            }
            assertEquals(setOf(HALL_ID, GARAGE_ID), main.get().deviceAdapter.items.mapNotNull { it.apiDeviceId }.toSet())
        } finally {
            main.pause().stop().destroy()
            // Runs what destroy posted before tearDown runs.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * How many journal lines existed when markJournal was last called.
     */
    private var mark = 0

    /** Journal lines written since [markJournal]: new lines go on top, the stored history below. */
    private fun journal() = rig.activity.journalAdapter.snapshotTexts(2000).let { it.take(it.size - mark) }

    private fun markJournal() {
        // Zeroed first, because journal() subtracts the old mark while the new one is being
        // measured.
        mark = 0
        mark = journal().size
    }

    /**
     * The bar is indeterminate only while a request is running.
     */
    private fun busy() = rig.binding.progressBar.isIndeterminate

    private fun clickRow(match: (Device) -> Boolean) = rig.row(match).performClick()

    /** A finger pulled 100dp down over [v]. */
    private fun swipeDown(v: View) {
        // One timestamp serves as both the down time and the event time of every event in the
        // gesture.
        val t = SystemClock.uptimeMillis()
        // 100dp in pixels; at density 2 this is y=200.
        val y = 100 * v.resources.displayMetrics.density
        // Down at y=1, then move and up at y, with x fixed at 10: a straight pull downward.
        listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to y, MotionEvent.ACTION_UP to y).forEach { (a, dy) ->
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 10f, dy, 0))
        }
    }

    /** Runs [block] with the stand-in devices stopped; they answer what was sent meanwhile once it ends. */
    private fun devicesStopped(block: () -> Unit) {
        // Holds the pid of the process that answers for all the devices.
        val devices = File("stubs/.state/device.pid").readText().trim()
        // waitFor makes sure the process is already stopped when block starts.
        Runtime.getRuntime().exec(arrayOf("kill", "-STOP", devices)).waitFor()
        try {
            block()
        } finally {
            // In finally, so the devices resume even when an assertion inside block fails.
            Runtime.getRuntime().exec(arrayOf("kill", "-CONT", devices)).waitFor()
        }
    }

    /** Lets the batch's quiet window pass and waits for the device's answer. */
    private fun settleBatch() {
        // Advances the main looper's clock 2.1 s, so delayed tasks posted within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        // Both the batch flag and the progress bar must clear; either one alone can clear before
        // the reply is shown.
        rig.idleUntil("switch batch answered") { !rig.activity.isRozSwitchBatchBusy && !busy() }
    }

    private fun send(ip: String, json: String) = DatagramSocket(InetSocketAddress("10.77.0.1", 0)).use { s ->
        s.send(DatagramPacket(json.toByteArray(), json.toByteArray().size, InetAddress.getByName(ip), 8081))
    }

    /** Asks the stand-in device directly, from another port of the phone. */
    private fun device(ip: String, json: String): JSONObject = DatagramSocket(InetSocketAddress("10.77.0.1", 0)).use { s ->
        s.soTimeout = 5_000
        s.send(DatagramPacket(json.toByteArray(), json.toByteArray().size, InetAddress.getByName(ip), 8081))
        // A reply longer than 8192 bytes would be cut off and fail to parse.
        val p = DatagramPacket(ByteArray(8192), 8192)
        s.receive(p)
        // Only p.length bytes are decoded, not the whole buffer.
        JSONObject(String(p.data, 0, p.length))
    }

    /**
     * "roz" holds one 0/1 state per socket, in socket order.
     */
    private fun roz(ip: String) = device(ip, STATUS).getJSONArray("roz").let { a -> List(a.length()) { a.getInt(it) } }

    private fun get(path: String): String {
        val conn = URL("https://app-server.example/api/$path").openConnection() as HttpsURLConnection
        // Uses the bearer token of whoever is logged in now, so it needs a logged-in test.
        conn.setRequestProperty("Authorization", TokenManager.getBearerToken())
        return conn.inputStream.use { it.readBytes().decodeToString() }
    }

    private companion object {
        const val HALL = "10.77.0.2"
        const val GARAGE = "10.77.0.3"
        const val HALL_ID = "Relay-Hall-0A02"
        const val GARAGE_ID = "Relay-Garage-0A03"
        const val STATUS = """{"DevMsg":"RW","action":"status"}"""
    }
}
