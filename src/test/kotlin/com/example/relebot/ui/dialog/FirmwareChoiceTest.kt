/*
 * Runs FirmwareOtaController.checkUpdatesAndPull with a real FirmwareOtaService and reads the
 * choice dialog it raises. The host proxy supplies only the activity, its lifecycle scope and a
 * log sink, and throws on anything else. The check completes off the test thread, so awaitChoice
 * alternates running the main looper with short sleeps until the choice appears. Each step reads
 * which buttons are visible, closes with the negative button and expects the "closed without
 * action" log line, so the next check can start.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.relebot.Device
import com.example.relebot.service.FirmwareOtaService
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Server update: which actions the catalog's versions (cloud stand-in: 1.3.0, previous 1.2.0) allow. */
@RunWith(RobolectricTestRunner::class)
class FirmwareChoiceTest {
    /**
     * Filled by addLogMessage; close() checks its last line and awaitChoice prints it on timeout.
     */
    private val log = mutableListOf<String>()
    private val device = Device(name = "Relay-Garage", ip = "10.77.0.3")
    private lateinit var ota: FirmwareOtaController

    @Before
    fun setUp() {
        // Built only to the created state, enough to host dialogs.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MainActivityUiHost::class.java)) { _, m, a ->
            when (m.name) {
                "getHostActivity" -> activity
                "getHostLifecycleScope" -> activity.lifecycleScope
                "addLogMessage" -> log.add(a!![0] as String).let { }
                else -> error("host.${m.name} is not part of the choice")
            }
        } as MainActivityUiHost
        ota = FirmwareOtaController(host, FirmwareOtaService())
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Null when the button is hidden, which is how a missing action is told apart from a present
     * one.
     */
    private fun AlertDialog.button(which: Int) = getButton(which).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun awaitChoice(): AlertDialog {
        // Waits up to 20 s, checking every 50 ms.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Not always the latest: a fast answer shows the choice before the refusal of the second check.
            val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && it.message().startsWith("На устройстве сейчас") }
            if (dialog != null) return dialog
            Thread.sleep(50)
        }
        error("no choice dialog, log: $log")
    }

    private fun close(dialog: AlertDialog) {
        // The negative button dismisses without starting an install or rollback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Обновление: закрыто без действий", log.last())
    }

    @Test
    fun installRollbackOrBothDependOnTheDeviceVersion() {
        // The first call starts a check; the second runs while it is still in progress and is
        // refused at once, with no looper run needed.
        ota.checkUpdatesAndPull(device, "1.1.0")
        // A second check while the first runs is refused.
        ota.checkUpdatesAndPull(device, "1.1.0")
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).message().startsWith("Обновление уже выполняется"))
        // A device on 1.1.0 is older than both catalog versions, so both actions are offered.
        val older = awaitChoice()
        assertTrue(older.message().contains("Доступна более новая прошивка."))
        assertEquals(
            listOf("Установить актуальную", "Откатить к предыдущей"),
            listOf(older.button(DialogInterface.BUTTON_POSITIVE), older.button(DialogInterface.BUTTON_NEUTRAL)),
        )
        close(older)

        // The device already reports 1.3.0, so only rollback to 1.2.0 remains.
        ota.checkUpdatesAndPull(device, "1.3.0")
        val current = awaitChoice()
        assertTrue(current.message().contains("уже стоит актуальная версия"))
        // Only the rollback is left, and it takes the positive button.
        assertEquals(
            listOf("Откатить к предыдущей", null),
            listOf(current.button(DialogInterface.BUTTON_POSITIVE), current.button(DialogInterface.BUTTON_NEUTRAL)),
        )
        close(current)

        // A device already on the previous build is not offered a rollback to it.
        ota.checkUpdatesAndPull(device, "1.2.0")
        val previous = awaitChoice()
        assertEquals(
            listOf("Установить актуальную", null),
            listOf(previous.button(DialogInterface.BUTTON_POSITIVE), previous.button(DialogInterface.BUTTON_NEUTRAL)),
        )
        close(previous)
    }
}
