/*
 * Drives the main screen's device dialogs under Robolectric: settings, graphs, utilities, IR
 * codes, and firmware checks and uploads. Each test builds its own MainScreenRig, and tearDown
 * closes it. The helpers look up views by id on the newest dialog and wait with rig.idleUntil;
 * waitFor also moves the main looper's clock forward for the app's timed delays. Tests that change
 * a device put it back in a finally block. factoryReset sends "RBT" through the app's utility
 * service, and restoreGarageFirmware flashes Relay-Garage with 1.2.0 again, so each test starts
 * from the same device state. onApp runs the app's suspend calls in its lifecycle scope and hands
 * the result to the test.
 */
package com.example.relebot.jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.relebot.Device
import com.example.relebot.MainScreenRig
import com.example.relebot.R
import com.example.relebot.command.CommandFactory
import com.example.relebot.service.FirmwareOtaService
import com.example.relebot.service.ServiceRig
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The device dialogs (settings, graphs, utilities, firmware, IR) opened from the main screen. */
@RunWith(RobolectricTestRunner::class)
class DeviceDialogsJobsTest {
    /**
     * Every test must assign this first, because tearDown closes it without a check.
     */
    private lateinit var rig: MainScreenRig
    private val act get() = rig.activity

    @After
    fun tearDown() = rig.close()

    /**
     * Looked up again at each call, so it follows any dialog opened since the last call.
     */
    private fun dlg(): Dialog = rig.latestDialog()
    private fun <T : View> Dialog.v(id: Int): T = requireViewById(id)
    /**
     * performClick runs the listener even on a disabled or hidden view, so the assertion makes
     * such a tap fail the test.
     */
    private fun Dialog.click(id: Int) = v<View>(id).let { assertTrue(it.isShown && it.isEnabled); it.performClick() }
    private fun Dialog.text(id: Int) = v<TextView>(id).text.toString()
    private fun Dialog.type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun Dialog.button(which: Int) = (this as AlertDialog).getButton(which)
    private fun journal() = act.journalAdapter.snapshotTexts(400)
    /**
     * Gives an empty string for dialogs that have no message view, so the contains/startsWith
     * checks fail rather than throw.
     */
    private fun Dialog.message() = findViewById<TextView?>(android.R.id.message)?.text?.toString().orEmpty()
    /**
     * Skips API entries that have the same name; throws NoSuchElementException if no such device
     * is listed.
     */
    private fun device(name: String): Device = act.deviceAdapter.items.first { it.name == name && !it.isApi }

    /** Waits as [MainScreenRig.idleUntil] does, with the main looper's clock running on, for the app's delays. */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) =
        rig.idleUntil(what, timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); done() }

    private fun row(name: String): View = rig.row { it == device(name) }

    /** Taps the settings button in the device's row of the list and waits until its settings are read. */
    private fun openSettings(name: String): Dialog {
        row(name).requireViewById<View>(R.id.btnDeviceSettings).performClick()
        rig.idleUntil("settings of $name read") {
            // Also checking the name ensures the dialog shows this device's settings and not those
            // of a dialog opened earlier.
            dlg().findViewById<View>(R.id.pbSettingsLoad)?.visibility == View.GONE && dlg().text(R.id.etName) == name
        }
        return dlg()
    }

    /** The channel name fields: sockets first, then the three contacts. */
    private fun Dialog.names(): List<EditText> = v<ViewGroup>(R.id.containerChannelLabels).let { c ->
        (0 until c.childCount).map { (c.getChildAt(it) as ViewGroup).getChildAt(1) as EditText }
    }

    /** Takes the activities the app has started so far. */
    private fun started(): List<Intent> = generateSequence { shadowOf(act).nextStartedActivity }.toList()

    /** Runs [block] in the app's scope while the main looper runs (the test thread is the app's main thread). */
    private fun <T> onApp(block: suspend () -> T): T {
        // Stays null until the block ends; runCatching holds any exception so getOrThrow rethrows
        // it on the test thread.
        var result: Result<T>? = null
        act.lifecycleScope.launch { result = runCatching { block() } }
        rig.idleUntil("the app's call") { result != null }
        return result!!.getOrThrow()
    }

    /** Puts the device back to its start state (the stand-in's factory reset), through the app's service. */
    private fun factoryReset(name: String) = onApp { act.utilityService.sendUtilityCommand(device(name), "RBT") }

    @Test
    fun deviceSettingsLoadEditSaveTimeZoneMaxLinkAndWifiPrompts() {
        rig = MainScreenRig(loggedIn = true)
        try {
            var s = openSettings("Relay-Hall")
            assertEquals(listOf("HomeNet", "8081", "UTC+03:00"), listOf(s.text(R.id.etSsid), s.text(R.id.etPort), s.text(R.id.tvTzValue)))
            // A port out of range stops the save before anything is sent.
            s.type(R.id.etPort, "70000")
            s.click(R.id.btnSaveSettings)
            rig.idleUntil("port refused") { journal().any { "Некорректный порт: 70000" in it } }
            s.type(R.id.etPort, "8081")
            s.type(R.id.etSsid, "Dacha")
            s.type(R.id.etPass, "dacha-pass")
            s.type(R.id.etTempEdit, "3")
            s.names()[1].setText("Насос")
            s.click(R.id.btnSaveSettings)
            // The prompt names the new network, which shows that the saved SSID was used.
            rig.idleUntil("STA prompt") { dlg().findViewById<TextView>(R.id.tvMessage)?.text?.contains("«Dacha»") == true }
            assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast())
            dlg().click(R.id.btnConnect)
            // Connecting both asks for CHANGE_WIFI_STATE and opens the system Wi-Fi settings.
            assertTrue(Manifest.permission.CHANGE_WIFI_STATE in shadowOf(act).lastRequestedPermission.requestedPermissions)
            assertTrue(Settings.ACTION_WIFI_SETTINGS in started().map { it.action })

            // Time zone: UTC+04:00 picked in the wheel.
            s.click(R.id.rowTz)
            // Each step of the wheel is 15 minutes from UTC−12:00 at index 0, so +04:00 is (240 +
            // 720) / 15 = 64.
            dlg().v<NumberPicker>(R.id.npTz).value = (240 + 720) / 15
            dlg().button(DialogInterface.BUTTON_POSITIVE).performClick()
            rig.idleUntil("time zone saved") { s.text(R.id.tvTzValue) == "UTC+04:00" }

            // MAX: not linked yet, so a link offer is opened; once the cloud links it, the bot chat.
            s.click(R.id.btnOpenMaxBot)
            rig.idleUntil("link offer opened") { shadowOf(act).peekNextStartedActivity() != null }
            // Not linked yet, so the first tap opens a link offer that carries a token.
            assertTrue(shadowOf(act).nextStartedActivity.dataString!!.startsWith("https://app-server.example/max/start?token="))
            // The cloud side records the link, so the second tap opens the bot chat and the status
            // shows as linked.
            ServiceRig.admin("max-link", """{"username":"demo"}""")
            s.click(R.id.btnOpenMaxBot)
            rig.idleUntil("bot chat opened") { shadowOf(act).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_VIEW to "https://app-server.example/max/bot",
                shadowOf(act).nextStartedActivity.let { it.action to it.dataString })
            assertEquals(act.getString(R.string.settings_max_linked), s.text(R.id.tvMaxLinkStatus))

            // Read back from the device.
            s.click(R.id.btnSettingsBack)
            // Reopening reads the settings from the device, so these values prove the save and the
            // time zone reached it.
            s = openSettings("Relay-Hall")
            assertEquals(listOf("Dacha", "3", "Насос", "UTC+04:00"),
                listOf(s.text(R.id.etSsid), s.text(R.id.etTempEdit), s.names()[1].text.toString(), s.text(R.id.tvTzValue)))

            // The device as an access point: the phone is told to join the device's own network.
            s.click(R.id.btnModeAp)
            s.click(R.id.btnSaveSettings)
            // Requiring a dialog other than the settings dialog ensures the AP prompt is a new
            // dialog.
            rig.idleUntil("AP prompt") { dlg() !== s && dlg().findViewById<TextView>(R.id.tvMessage)?.text?.contains("точку доступа") == true }
        } finally {
            // Runs even when the test fails, so the next test finds the device in its start state.
            factoryReset("Relay-Hall")
        }
    }

    @Test
    fun graphsForEverySensorAndPeriodFromTheDeviceArchive() {
        rig = MainScreenRig()
        row("Relay-Hall").performClick()
        // A progress bar that is no longer indeterminate is taken as the status read being
        // finished.
        rig.idleUntil("Relay-Hall's status read") { act.currentDevice?.name == "Relay-Hall" && !rig.binding.progressBar.isIndeterminate }
        rig.binding.tvValueGradus.performClick()
        val g = dlg()
        val periods = mapOf("hourly" to R.id.btnGraphHourly, "daily" to R.id.btnGraphDaily, "weekly" to R.id.btnGraphWeekly,
            "monthly" to R.id.btnGraphMonthly, "yearly" to R.id.btnGraphYearly)
        // The number of values the journal reports for each period.
        val points = mapOf("hourly" to 24, "daily" to 30, "weekly" to 52, "monthly" to 12, "yearly" to 120)
        // Sensor button, its archives per period (the yearly graph is read from the monthly archive).
        val sensors = listOf(
            R.id.btnSensorTemp to mapOf("hourly" to "ht", "daily" to "dt", "monthly" to "mt", "yearly" to "mt"),
            R.id.btnSensorHum to mapOf("hourly" to "hh", "weekly" to "wh", "monthly" to "mh", "yearly" to "mh"),
            R.id.btnSensorLight to mapOf("hourly" to "hl"),
        )
        fun load(button: Int) {
            g.click(button)
            rig.idleUntil("graph loaded") { g.v<View>(R.id.pbGraphsLoad).visibility == View.GONE }
        }
        for ((sensor, archives) in sensors) {
            load(sensor)
            // Compares the set of shown period buttons with the map's keys.
            assertEquals(archives.keys, periods.filterValues { g.v<View>(it).isShown }.keys)
            for ((period, archive) in archives) {
                load(periods.getValue(period))
                // The newest journal entry must report this load's period, archive and number of
                // points.
                assertTrue(journal().first().endsWith("График $period ($archive): ${points[period]} значений"))
                assertTrue(g.v<View>(R.id.graphView).isShown)
            }
        }
        // Two taps in a row: the first load is cancelled, so only the second one's graph is shown.
        load(R.id.btnSensorTemp)
        // Daily is tapped without waiting, then monthly is loaded. The two newest graph lines are
        // monthly and the hourly line from the sensor tap, with no daily line between them, so the
        // daily load left nothing behind.
        g.click(R.id.btnGraphDaily)
        load(R.id.btnGraphMonthly)
        val graphs = journal().filter { "График " in it }.take(2)
        assertTrue(graphs.toString(), graphs[0].endsWith("График monthly (mt): 12 значений") && graphs[1].endsWith("График hourly (ht): 24 значений"))
        assertTrue(g.v<View>(R.id.graphView).isShown)
    }

    @Test
    fun utilitiesCommandsFactoryResetAndErrorLog() {
        rig = MainScreenRig()
        try {
            row("Relay-Hall").performClick()
            rig.idleUntil("Relay-Hall selected") { act.currentDevice?.name == "Relay-Hall" && rig.binding.switchRoz1.isEnabled }
            rig.binding.switchRoz1.performClick()
            // waitFor, because the switch batch finishes only after the app's delays.
            waitFor("socket 1 switched on") { !act.isRozSwitchBatchBusy }
            openSettings("Relay-Hall").click(R.id.btnUtilities)
            val u = dlg()
            rig.idleUntil("error log read") { u.text(R.id.tvErrorLog) != "Загрузка журнала ошибок..." }
            // Selects the command, idles the looper so the selection takes effect, sends it, and
            // confirms it in the prompt when confirm is given. It waits until the response is
            // neither empty nor the sending text.
            fun run(position: Int, confirm: Int? = null): String {
                u.v<Spinner>(R.id.spCommand).setSelection(position)
                shadowOf(Looper.getMainLooper()).idle()
                u.click(R.id.btnSendCommand)
                confirm?.let { dlg().click(it) }
                rig.idleUntil("reply to command $position") { u.text(R.id.tvResponse).let { it.isNotEmpty() && it != "Отправка команды..." } }
                return u.text(R.id.tvResponse)
            }
            assertTrue(run(0).contains("ПО: 1.2.0"))
            // P1 shows as on because of the switch made at the start.
            assertTrue(run(1).contains("Розетки: P1=ВКЛ P2=ВЫКЛ P3=ВЫКЛ"))
            assertTrue(run(2).startsWith("Проверка связи: OK"))
            assertEquals("Ближайшее расписание\nНет ближайших периодов", run(3))
            // Position 4 needs confirmation and turns every socket off, which the next run(1)
            // checks.
            assertTrue(run(4, confirm = R.id.btnClear).endsWith("автоматизация сброшена, все розетки ВЫКЛ"))
            assertTrue(run(1).contains("Розетки: P1=ВЫКЛ P2=ВЫКЛ P3=ВЫКЛ"))
            assertTrue(run(5, confirm = R.id.btnClear).endsWith("самотест выполнен, состояния восстановлены"))
            assertTrue(run(6).endsWith("перезагрузка через 5 сек."))
            // Factory reset asks first; «Отмена» sends nothing.
            u.v<Spinner>(R.id.spCommand).setSelection(7)
            shadowOf(Looper.getMainLooper()).idle()
            u.click(R.id.btnSendCommand)
            dlg().click(R.id.btnCancel)
            // A cancelled reset leaves the response empty, so nothing was sent.
            assertEquals("", u.text(R.id.tvResponse))
            assertTrue(run(7, confirm = R.id.btnReset).endsWith("сброс настроек через 10 сек."))
            assertTrue(run(8).contains("Время на устройстве: "))

            // The error log: an unknown command leaves an entry; clearing empties it.
            onApp { act.utilityService.sendUtilityCommand(device("Relay-Hall"), "FOO") }
            u.click(R.id.btnRefreshErrorLog)
            rig.idleUntil("error log with the entry") { u.text(R.id.tvErrorLog).contains("Код 6: Неизвестная команда") }
            u.click(R.id.btnClearErrorLog)
            dlg().click(R.id.btnClear)
            rig.idleUntil("error log cleared") { u.text(R.id.tvErrorLog) == "Журнал ошибок очищен" }
            u.click(R.id.btnRefreshErrorLog)
            rig.idleUntil("empty error log read") { u.text(R.id.tvErrorLog) == "Журнал ошибок пуст" }
        } finally {
            factoryReset("Relay-Hall")
        }
    }

    @Test
    fun irCodeReadFromTheRemoteSavedAndLoadedAgain() {
        rig = MainScreenRig()
        try {
            val s = openSettings("Relay-Hall")
            s.click(R.id.btnIrSocket1)
            var ir = dlg()
            assertEquals("Настройка: кнопка 1", ir.text(R.id.tvIrTitle))
            // Nothing read yet: nothing to save.
            ir.click(R.id.btnSaveIrCode)
            assertEquals("Сначала считайте код с пульта", ShadowToast.getTextOfLatestToast())
            ir.click(R.id.btnReadCode)
            rig.idleUntil("code read from the remote") { ir.text(R.id.tvReadStatus) == "Код успешно считан!" }
            val code = ir.text(R.id.tvReadCode)
            assertTrue(code, code.startsWith("NEC:0x"))
            ir.click(R.id.btnSaveIrCode)
            rig.idleUntil("code saved") { ShadowToast.getTextOfLatestToast() == "Код сохранён" }
            assertEquals(code, ir.text(R.id.tvCurrentCode))
            ir.click(R.id.btnCancelIr)
            s.click(R.id.btnIrSocket1)
            ir = dlg()
            // The dialog is opened again, so the code must come back from the device.
            rig.idleUntil("saved code loaded from the device") { ir.text(R.id.tvCurrentCode) == code }
        } finally {
            factoryReset("Relay-Hall")
        }
    }

    /** The system's document picker: hands the file to the app as a content URI with its size. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun openAssetFile(uri: Uri, mode: String) = File(uri.path!!).let {
            AssetFileDescriptor(ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY), 0, it.length())
        }
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Picks «Прошивка из файла» in the settings and answers the system picker with an image of [version]. */
    private fun uploadFromPicker(settings: Dialog, version: String, magic: Int = 0xE9) {
        val file = File.createTempFile("relebot-", ".bin").apply { deleteOnExit() }
        // The image is four header bytes starting with magic, then a "RELEBOT-FW" version line,
        // then 48 KiB of zeros. magic = 0 gives a file that the device rejects.
        file.writeBytes(byteArrayOf(magic.toByte(), 3, 2, 0x20) + "RELEBOT-FW $version\n".toByteArray() + ByteArray(48 * 1024))
        // Appending the temp file's path makes the URI path equal that path, which is what
        // PickedFiles opens.
        val uri = Uri.parse("content://picked.files" + file.path)
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
        // The picked document's stream, fresh for every open (read directly: Robolectric's file descriptors need module access).
        shadowOf(act.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        settings.click(R.id.btnUpdateFirmware)
        dlg().click(R.id.optionBinFile)
        // Takes the picker request the app started for a result. started() then clears the queue,
        // and receiveResult hands the URI back as if the user had picked it.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        started()
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Flashes Relay-Garage back to 1.2.0 through the app's upload service, as its start state. */
    private fun restoreGarageFirmware() = onApp {
        val garage = device("Relay-Garage")
        // Arms the device for an upload, then sends a 1.2.0 image with 1 KiB of padding straight
        // through FirmwareOtaService.
        act.executeDeviceCommand(garage, CommandFactory.otaArmCommand(garage), 5_000)
        val image = byteArrayOf(0xE9.toByte(), 3, 2, 0x20) + "RELEBOT-FW 1.2.0\n".toByteArray() + ByteArray(1024)
        FirmwareOtaService().uploadFirmware(garage.ip, image.inputStream(), "relebot.bin", image.size.toLong())
    }

    @Test
    fun firmwareServerUpdateThenLanUploadWithProgress() {
        rig = MainScreenRig(loggedIn = true)
        try {
            val s = openSettings("Relay-Garage")
            assertEquals("Версия ПО в устройстве - 1.2.0", s.text(R.id.tvDeviceFwVersion))
            s.click(R.id.btnCheckFirmwareUpdates)
            rig.idleUntil("catalog shown") { dlg().message().contains("Актуальная на сервере: 1.3.0") }
            // The device runs the previous version, so only the install is offered.
            val choice = dlg()
            // The device is on the previous version, so the neutral button is hidden and only the
            // install is offered.
            assertEquals(View.GONE, choice.button(DialogInterface.BUTTON_NEUTRAL).visibility)
            assertEquals("Установить актуальную", choice.button(DialogInterface.BUTTON_POSITIVE).text.toString())
            choice.button(DialogInterface.BUTTON_POSITIVE).performClick()
            // The device pulls the file and reports to the cloud; the app asks the cloud once the ETA is over.
            waitFor("result reported", 150_000) { dlg().message().contains("Новая прошивка: 1.3.0") }

            // Back to 1.2.0 from a file: the upload shows its progress up to 100 %.
            uploadFromPicker(s, "1.2.0")
            rig.idleUntil("upload finished") { dlg().message() == "Прошивка принята. Устройство перезагружается…" }
            // The newest dialog is the message, so the upload dialog is found as the last shown
            // dialog with tvOtaStatus.
            val upload = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.tvOtaStatus) != null }
            assertEquals(100, upload.v<ProgressBar>(R.id.pbOtaUpload).progress)
            assertTrue(upload.text(R.id.tvOtaStatus).startsWith("100% · "))
            // The reply's value is parsed as JSON, and the version is read from "fw" or, if that
            // is blank, from "ver".
            val pn = JSONObject(onApp { act.utilityService.sendUtilityCommand(device("Relay-Garage"), "PN") }.value!!)
            assertEquals("1.2.0", pn.optString("fw").ifBlank { pn.optString("ver") })
        } finally {
            // Puts 1.2.0 back even if the test fails, so the next check against the catalog finds
            // the same version.
            restoreGarageFirmware()
        }
    }

    @Test
    fun firmwareFileThatIsNoImageFailsTwiceAndTheDevicePageOpensInTheBrowser() {
        rig = MainScreenRig()
        val garage = device("Relay-Garage")
        try {
            val s = openSettings("Relay-Garage")
            uploadFromPicker(s, "1.2.9", magic = 0)
            // The first failure offers a retry marked 2/2, and the second attempt ends with the
            // advice to reboot the device.
            rig.idleUntil("retry offered") { dlg().message().startsWith("Файл не похож на прошивку ESP (10)") }
            assertTrue(dlg().message().endsWith("(попытка 2/2)"))
            dlg().button(DialogInterface.BUTTON_POSITIVE).performClick()
            rig.idleUntil("second attempt failed") { dlg().message().endsWith("сделайте ребут устройства и попробуйте снова.") }
            // Each failed upload logs one HTTP 500 line, so two lines mean both attempts were
            // sent.
            assertEquals(2, journal().count { "OTA HTTP 500: Update error: ERROR[10]" in it })

            s.click(R.id.btnUpdateFirmware)
            dlg().click(R.id.optionBrowser)
            rig.idleUntil("device page opened") { shadowOf(act).peekNextStartedActivity() != null }
            // The browser option opens the device's own update page.
            assertEquals(Intent.ACTION_VIEW to "http://10.77.0.3/update", shadowOf(act).nextStartedActivity.let { it.action to it.dataString })
        } finally {
            // Aborts the armed upload so Relay-Garage does not stay waiting for an image.
            onApp { act.executeDeviceCommand(garage, CommandFactory.otaAbortCommand(garage), 5_000) }
        }
    }
}
