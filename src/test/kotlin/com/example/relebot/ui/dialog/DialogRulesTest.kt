/*
 * Calls dialog helpers directly and compares the strings or data classes they return; no dialog is
 * shown. For the account checks a null result means the input is accepted, and a message names the
 * first failing check. The indicator tests feed flag lists of uneven length to show how missing
 * entries read. Only the number picker test needs an activity and a laid-out view.
 */
package com.example.relebot.ui.dialog

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.CustomNumberPicker
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.DryContactChannel
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules the dialogs hold without a running screen: form checks, indicator dots, titles. */
@RunWith(RobolectricTestRunner::class)
class DialogRulesTest {

    @Test
    fun accountFormsRefuseWhatTheServerWouldRefuse() {
        // Checks apply in a fixed order: empty field, new length under 4 ("abc" fails, "new12"
        // passes), a case-sensitive mismatch, then equal to the old password.
        assertEquals("Заполните все поля", AccountDialogController.passwordError("old", "", ""))
        assertEquals("Новый пароль — не короче 4 символов", AccountDialogController.passwordError("old", "abc", "abc"))
        assertEquals("Пароли не совпадают", AccountDialogController.passwordError("old", "secret", "secreT"))
        assertEquals("Новый пароль совпадает с текущим", AccountDialogController.passwordError("same", "same", "same"))
        assertNull(AccountDialogController.passwordError("old1", "new12", "new12"))

        // Whitespace-only counts as empty, 33 characters is over the limit, and surrounding spaces
        // are allowed.
        assertEquals("Введите имя", AccountDialogController.renameError("   "))
        assertEquals("Не длиннее 32 символов", AccountDialogController.renameError("x".repeat(33)))
        assertNull(AccountDialogController.renameError("  Анна "))

        // The confirmation word is accepted with surrounding spaces; the English word is refused.
        assertTrue(AccountDialogController.deleteConfirmed(" удалить "))
        assertFalse(AccountDialogController.deleteConfirmed("DELETE"))
    }

    @Test
    fun socketDotsFollowTheDeviceFlags() {
        // Lists have different lengths on purpose; contacts[k].en[socket] sets dot k+1 of that
        // socket.
        val rr = AutomationRRResponse(
            tempEn = listOf(1, 0, 0), vlagaEn = listOf(0, 1), svetEn = listOf(0, 0, 1),
            ddvigEn = listOf(0, 3, 0), odnRasp = listOf(2, 0, 1), rozRasp = listOf(0, 1, 0),
            contacts = listOf(DryContactChannel(en = listOf(0, 0, 1)), DryContactChannel(en = listOf(1))),
        )
        val dots = SocketIndicatorsFactory.fromRr(rr, 3)
        // Socket 0: tempEn 1, odnRasp 2 → single time, contacts[1].en[0] = 1 → signal 2.
        assertEquals(SocketIndicators(hasTemp = true, hasSingleTime = true, hasSignal2 = true), dots[0])
        // Motion counts any nonzero value; lists shorter than the socket count read as off.
        assertEquals(SocketIndicators(hasHum = true, hasSchedule = true, hasMotion = true), dots[1])
        // Socket 2: svetEn 1, odnRasp 1, contacts[0].en[2] = 1 → signal 1.
        assertEquals(SocketIndicators(hasLight = true, hasSingleTime = true, hasSignal1 = true), dots[2])

        // Unsaved contact toggles replace only the three signal dots.
        val toggled = SocketIndicatorsFactory.withSignalEn(dots, listOf(listOf(0, 0, 0), listOf(0, 0, 0), listOf(1)), 3)
        assertEquals(SocketIndicators(hasTemp = true, hasSingleTime = true, hasSignal3 = true), toggled[0])
        assertEquals(dots[2].copy(hasSignal1 = false), toggled[2])

        // Socket 0: rozRasp 1 → schedule; socket 1: odnRasp 2 and no rozRasp entry → single time
        // only.
        val fromPool = SocketIndicatorsFactory.fromScheduleFlags(odnRasp = listOf(0, 2), rozRasp = listOf(1), socketCount = 2)
        assertEquals(listOf(SocketIndicators(hasSchedule = true), SocketIndicators(hasSingleTime = true)), fromPool)
    }

    @Test
    fun numberPickerTextIsEnlargedOnce() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val plain = NumberPicker(activity, null, 0)
        val picker = CustomNumberPicker(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(plain); addView(picker) })
        // Lets posted work finish for 100 ms before the text sizes are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Each picker must contain exactly one EditText child; its size in pixels is compared.
        fun size(p: ViewGroup) = (0 until p.childCount).map { p.getChildAt(it) }.filterIsInstance<EditText>().single().textSize
        // Exactly double, not more, shows the enlargement was applied once.
        assertEquals(size(plain) * 2, size(picker), 0.01f)
    }

    @Test
    fun deviceTimeZoneLabel() {
        // Every host call throws, so the test fails if formatting reaches the host.
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MainActivityUiHost::class.java)) { _, m, _ ->
            error("host.${m.name} is not used by the label")
        } as MainActivityUiHost
        val settings = DeviceSettingsDialogController(host, WifiConnectionHelper(host))
        // Negative offsets use the Unicode minus sign U+2212; -330 minutes gives 05:30, and zero
        // shows as +00:00.
        assertEquals("UTC\u221205:30", settings.formatTzMinutes(-330))
        assertEquals("UTC+05:45", settings.formatTzMinutes(345))
        assertEquals("UTC+00:00", settings.formatTzMinutes(0))
    }
}
