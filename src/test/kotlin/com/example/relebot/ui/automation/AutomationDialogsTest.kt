/*
 * Drives the automation dialogs under Robolectric against a reflective MainActivityUiHost and
 * checks what the dialogs hand back to that host. FakeHost logs each call by method name, answers
 * getters from fixed values and the rr/dr replies, and delays suspend answers onto the main
 * looper. A test opens a controller, calls idle() so loading completes, clicks views found by
 * walking the dialog tree, calls idle() again and reads the recorded arguments. After each test,
 * leftover dialogs are dismissed, because the measurements test expects DialogSessionGate to
 * report no active kind once its dialog closes.
 */
package com.example.relebot.ui.automation

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.service.SensorChannelWrite
import com.example.relebot.ui.dialog.AutomationEffectSummaries
import com.example.relebot.ui.dialog.AutomationEventsDialogController
import com.example.relebot.ui.dialog.AutomationMeasurementsDialogController
import com.example.relebot.ui.dialog.AutomationSocketControls
import com.example.relebot.ui.dialog.DialogSessionGate
import com.example.relebot.ui.dialog.DialogSwipeHelper
import com.example.relebot.ui.dialog.MainActivityUiHost
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AutomationDialogsTest {

    /**
     * Returned by getCurrentDevice on every host call.
     */
    private val device = Device("Реле", "10.77.0.2")
    /**
     * Three zeros, used for every per-socket list a test leaves off.
     */
    private val z = listOf(0, 0, 0)
    /**
     * Rebuilt in setUp for each test; FakeHost reads it at call time, so a proxy made inside a
     * test sees that test's activity.
     */
    private lateinit var activity: AppCompatActivity

    /** Хост окон: отвечает из rr/dr, записи запоминает и подтверждает; suspend-ответы приходят позже, как из сети. */
    private inner class FakeHost(val rr: AutomationRRResponse?, val dr: AutomationDrResponse?) {
        /**
         * Each entry pairs a method name with its arguments minus any Continuation, so a suspend
         * method's list indexes like its declared parameters.
         */
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val host: MainActivityUiHost = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MainActivityUiHost::class.java)) { p, m, a ->
            calls.add(m.name to a.orEmpty().filterNot { it is Continuation<*> })
            // A suspend method receives its Continuation as the last argument; for plain methods
            // the safe cast yields null.
            @Suppress("UNCHECKED_CAST") val cont = a?.lastOrNull() as? Continuation<Any?>
            // Branch order matters: sendAutomationFlagsPatch is matched before the blanket "send"
            // rule so its real body runs, and name rules come before the Boolean fallback.
            val result = when {
                // The host's own default body runs (interface default or DefaultImpls)
                m.name == "sendAutomationFlagsPatch" -> if (m.isDefault) InvocationHandler.invokeDefault(p, m, *a) else
                    Class.forName(MainActivityUiHost::class.java.name + "\$DefaultImpls").methods.first { it.name == m.name }.invoke(null, p, *a)
                m.name == "toString" -> "FakeHost"
                m.name == "getHostActivity" -> activity
                m.name == "getHostLifecycleScope" -> activity.lifecycleScope
                m.name == "getCurrentDevice" -> device
                m.name == "getCurrentSocketCount" -> 3
                m.name == "requestAutomationFlags" -> rr
                m.name == "requestAutomationDRAll" -> dr
                m.name.startsWith("send") -> true
                // Boolean methods not matched above answer false, because a proxy returning null
                // for a primitive return type throws.
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.name == "warmShellCaches" -> Unit
                else -> null
            }
            // Plain calls, and a default body that suspended by itself, return directly; otherwise
            // the value is posted and COROUTINE_SUSPENDED returned, so the caller resumes only
            // when the looper runs.
            if (cont == null || result === COROUTINE_SUSPENDED) result else {
                Handler(Looper.getMainLooper()).post { cont.resumeWith(Result.success(result)) }
                COROUTINE_SUSPENDED
            }
        } as MainActivityUiHost

        /**
         * Argument lists of every recorded call to name, in call order; an empty result is how
         * tests assert that nothing was sent.
         */
        fun args(name: String) = calls.filter { it.first == name }.map { it.second }
    }

    /**
     * Only the temperature enable list varies; every other channel is all zeros and actFlags is a
     * default State.
     */
    private fun rr(tempEn: List<Int>) = AutomationRRResponse(
        tempEn = tempEn, vlagaEn = z, svetEn = z, ddvigEn = z, odnRasp = z, rozRasp = z, rozCount = 3,
        actFlags = AutomationActFlags.State()
    )

    /** Температура, розетка 1: «выше [on] → ВКЛ» и «ниже [off] → ВЫКЛ», гистерезис 2. */
    private fun dr(tempEn: List<Int>, on: Int, off: Int) = AutomationDrResponse(
        rozCount = 3, tempEn = tempEn, vlagaEn = z, svetEn = z, odnRasp = z, rozRasp = z,
        temp = AutomationSettings(
            AutomationType.TEMP, listOf(1, 0, 0), listOf(on, 0, 0), listOf(1, 0, 0), listOf(2, 0, 0),
            z, listOf(off, 0, 0), z, listOf(2, 0, 0)
        ),
        vlaga = null, svet = null
    )

    /**
     * Runs the tasks due on the main looper, which includes delivering the posted suspend replies.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Closes what a test left open, as the user would, so the dialog gate is free for the next. */
    @After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        idle()
    }

    /**
     * Depth-first: the view itself first if it matches, then each child's matches in child order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /**
     * The n-th (0-based) CheckBox labelled exactly label, in that order; fails with an index error
     * when fewer exist.
     */
    private fun View.box(label: String, n: Int = 0) = all(CheckBox::class.java).filter { it.text == label }[n]

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @Test
    fun measurementsJobLoadsRulesConfirmsWarningsAndSaves() {
        // Temperature is enabled on sockets 1 and 2, but dr holds rules only for socket 1 (above
        // 25 on, below 20 off), leaving socket 2 on «Авт» with no rules.
        val fake = FakeHost(rr(listOf(1, 1, 0)), dr(listOf(1, 1, 0), on = 25, off = 20))
        AutomationMeasurementsDialogController(fake.host, DialogSwipeHelper(activity)).show(focusSocket = 1)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val rows = dialog.findViewById<ViewGroup>(R.id.socketRows)!!
        // Правила розетки 1 загружены с устройства в режим «диапазон»
        assertEquals(listOf("25", "2", "20", "2"), rows.getChildAt(0).all(EditText::class.java).map { it.text.toString() })
        // The first «Сир» box; the patch checked below expects only the first of five sir_t slots
        // set.
        rows.box("Сир").performClick()
        dialog.findViewById<Button>(R.id.btnSave)!!.performClick()
        idle()
        // Розетка 2: «Авт» без правил — предупреждение, сохранение только после подтверждения
        assertTrue(fake.args("sendAutomationDWAll").isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // single() also fails if the save wrote more than once; index 1 is the enable list and
        // index 4 the temperature rules.
        val dw = fake.args("sendAutomationDWAll").single()
        assertEquals(listOf(1, 1, 0), dw[1])
        assertEquals(
            SensorChannelWrite(listOf(1, 0, 0), listOf(25, 0, 0), listOf(1, 0, 0), listOf(2, 0, 0), z, listOf(20, 0, 0), z, listOf(2, 0, 0)),
            dw[4]
        )
        // The JSON is compared as text, so key order and spacing must match exactly.
        assertEquals("""{"sir_t":[1,0,0,0,0]}""", (fake.args("sendAutomationActPatch").single()[1] as JSONObject).toString())
        assertEquals(listOf(1, 1, 0), fake.args("updateAutomationIndicators").single()[2])
        assertFalse(dialog.isShowing)
        assertNull(DialogSessionGate.activeKind())
    }

    @Test
    fun measurementsBlockingRulesAreNotSaved() {
        // Равные пороги (W7) сохранять нельзя
        val fake = FakeHost(rr(listOf(1, 0, 0)), dr(listOf(1, 0, 0), on = 25, off = 25))
        AutomationMeasurementsDialogController(fake.host, DialogSwipeHelper(activity)).show()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<Button>(R.id.btnSave)!!.performClick()
        idle()
        // Messages go through the host, not a dialog of their own: index 0 is the title, 1 the
        // text.
        val msg = fake.args("showMessageDialog").single()
        assertEquals("Нельзя сохранить", msg[0])
        assertTrue((msg[1] as String).startsWith("Роз. 1, Температура: Пороги совпадают"))
        // Both must hold: nothing written and the form still open for correction.
        assertTrue(fake.args("sendAutomationDWAll").isEmpty() && dialog.isShowing)
        dialog.dismiss()
    }

    @Test
    fun eventsDirtyFormAsksBeforeLeavingAndRuleLessSourcesStayOff() {
        // Only socket 1 has temperature enabled, with rules 25 on and 20 off.
        val fake = FakeHost(rr(listOf(1, 0, 0)), dr(listOf(1, 0, 0), on = 25, off = 20))
        val controller = AutomationEventsDialogController(fake.host, DialogSwipeHelper(activity))
        controller.show(1)
        idle()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        var rows = dialog.findViewById<ViewGroup>(R.id.automationRows)!!
        // The first TextView reading «Температура» inside the given rows, re-looked-up because
        // each show() builds new rows.
        val title = { r: ViewGroup -> r.all(TextView::class.java).first { it.text == "Температура" } }
        // Чистая форма уходит к настройке датчика сразу
        title(rows).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The first argument passed to openAutomationMeasurements is the socket that was shown.
        assertEquals(listOf(1), fake.args("openAutomationMeasurements").single().take(1))

        // The first dialog closed on navigation, so the dialog and its rows are fetched again.
        controller.show(1)
        idle()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        rows = dialog.findViewById<ViewGroup>(R.id.automationRows)!!
        // Влажность без правила не включается
        val hum = rows.box("Авт", 2)
        hum.performClick()
        assertFalse(hum.isChecked)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The second «Авт» box, which the later check shows turning temperature off and dirtying
        // the form.
        rows.box("Авт", 1).performClick()
        // On a dirty form the title asks first; both the prompt and the form stay showing until
        // answered.
        title(rows).performClick()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing && dialog.isShowing)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val rw = fake.args("sendAutomationRW").single()
        // The controls list is passed at index 1; the first AutomationSocketControls carries the
        // temperature box state.
        assertFalse((rw[1] as List<*>).filterIsInstance<AutomationSocketControls>()[0].cbTemp.isChecked)
        assertFalse(dialog.isShowing)
        // Counting both the clean-form leave and this one.
        assertEquals(2, fake.args("openAutomationMeasurements").size)
    }

    @Test
    fun effectSummariesDescribeRules() {
        // Times are written as hours*100+minutes, as the expected 800 → 08:00, 1000 → 10:00 and
        // 1200 → 12:00 show.
        val pool = SchedulePool(
            3, z, z,
            listOf(listOf(SchedulePeriod(31, 800, 1200), SchedulePeriod(31, 1300, 1500)), listOf(SchedulePeriod(31, 0, 0)), emptyList()),
            listOf(800, 0, 0), listOf(1000, 0, 0), listOf(127, 127, 127), ""
        )
        // With two periods only the first is spelled out, followed by «…».
        assertEquals("2 периода · 08:00–12:00… — нажмите", AutomationEffectSummaries.schedule(pool, 1))
        assertEquals("периоды не заданы — нажмите для настройки", AutomationEffectSummaries.schedule(pool, 2))
        assertEquals("08:00–10:00 — нажмите", AutomationEffectSummaries.single(pool, 0))
        assertEquals("интервал не задан — нажмите для настройки", AutomationEffectSummaries.single(pool, 1))
        // dr's temp rules exist even though every enable flag is zero; the summary reads rules
        // only.
        val temp = dr(z, on = 25, off = 20).temp
        assertEquals(">25° → ВКЛ (+ещё) — нажмите", AutomationEffectSummaries.sensor(temp, 0, "°"))
        assertEquals("нет сигнала → ВЫКЛ — нажмите", AutomationEffectSummaries.contact(1, 0))
    }
}
