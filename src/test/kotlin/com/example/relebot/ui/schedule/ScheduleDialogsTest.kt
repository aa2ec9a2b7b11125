/*
 * These Robolectric tests drive the schedule, signals and single-time dialog controllers against a
 * reflective fake host, then check which host `send` calls were made and with what arguments. Each
 * dialog test shows a controller and idles the main looper so queued work runs. It then clicks
 * views found by id and inspects the recorded calls. `rwPatch` rebuilds the WW patch keys from
 * recorded arguments, so a test can assert exactly which flag fields a save touches. Companion
 * functions and the day pickers are exercised directly, without a host.
 */
package com.example.relebot.ui.schedule

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.DryContactChannel
import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.service.DryContactsWrite
import com.example.relebot.ui.dialog.DaysPickerHelper
import com.example.relebot.ui.dialog.DialogSessionGate
import com.example.relebot.ui.dialog.DialogSwipeHelper
import com.example.relebot.ui.dialog.MainActivityUiHost
import com.example.relebot.ui.dialog.PeriodTimePickerHelper
import com.example.relebot.ui.dialog.ScheduleDialogController
import com.example.relebot.ui.dialog.SignalsDialogController
import com.example.relebot.ui.dialog.SingleTimeDialogController
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScheduleDialogsTest {

    /**
     * The host returns this as the current device, and every asserted `send*` argument list starts
     * with this same instance.
     */
    private val device = Device("Реле", "10.77.0.2")
    /**
     * Three zeros, one per socket, matching the socket count of 3 that the fake host reports.
     */
    private val z = listOf(0, 0, 0)
    /**
     * This is assigned in `setUp`, and the proxy reads it only when a host method is invoked, so
     * no host is used before an activity exists.
     */
    private lateinit var activity: AppCompatActivity

    /** Хост окна: отвечает из rr/pool, записи запоминает и подтверждает (кроме [fail]). */
    private inner class FakeHost(val rr: AutomationRRResponse?, val pool: SchedulePool? = null) {
        /**
         * Each proxied call is stored in call order as its method name and its arguments without
         * the `Continuation`, including property getters and `toString`.
         */
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        /**
         * `send*` method names listed here answer `false`, which simulates the device refusing a
         * write.
         */
        val fail = mutableSetOf<String>()
        /**
         * Suspend methods reach the handler with a trailing `Continuation`, and returning a value
         * directly completes them without suspending. The name checks come before the return-type
         * defaults, so a `send*` call gets its pass or fail answer rather than the generic
         * `false`.
         */
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MainActivityUiHost::class.java)) { _, m, a ->
            val args = a.orEmpty().filterNot { it is Continuation<*> }
            calls.add(m.name to args)
            when {
                m.name == "toString" -> "FakeHost"
                m.name == "getHostActivity" -> activity
                m.name == "getHostLifecycleScope" -> activity.lifecycleScope
                m.name == "getCurrentDevice" -> device
                m.name == "getCurrentSocketCount" -> 3
                m.name == "requestAutomationFlags" -> rr
                m.name == "requestSchedulePool" -> pool
                m.name.startsWith("send") -> m.name !in fail
                // A `java.lang.reflect.Proxy` handler must not return null for a primitive return
                // type, because unboxing it throws, so `Boolean` and `Int` methods get `false` and
                // `0`.
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType == Int::class.javaPrimitiveType -> 0
                // Any other suspend method finishes with `Unit`.
                a?.lastOrNull() is Continuation<*> -> Unit
                else -> null
            }
        } as MainActivityUiHost

        /**
         * Returns the argument lists of every call to `name`, oldest first, or an empty list when
         * it was never called.
         */
        fun args(name: String) = calls.filter { it.first == name }.map { it.second }
    }

    /**
     * Every field is zero except `ddvigEvt`, whose first socket is 1, so the signals test can show
     * that the patch leaves that field out.
     */
    private fun rr(rozRasp: List<Int> = z, contacts: List<DryContactChannel> = emptyList()) = AutomationRRResponse(
        tempEn = z, vlagaEn = z, svetEn = z, ddvigEn = z, odnRasp = z, rozRasp = rozRasp,
        ddvigEvt = listOf(1, 0, 0), rozEvt = z, odnEvt = z, contacts = contacts,
        actFlags = AutomationActFlags.State()
    )

    /**
     * Copies the response fields in the positional order of the `Baseline` constructor, and the
     * contacts write defaults to null.
     */
    private fun baselineOf(r: AutomationRRResponse, contacts: DryContactsWrite? = null) = AutomationFlagsWwPatch.Baseline(
        r.tempEn, r.vlagaEn, r.svetEn, r.tempEvt, r.vlagaEvt, r.svetEvt, r.odnRasp, r.rozRasp,
        r.ddvigEn, r.ddvigEvt, r.rozEvt, r.odnEvt, r.groups, contacts
    )

    /** WW-матрица, которую сервис соберёт из аргументов sendAutomationRWFromArrays. */
    @Suppress("UNCHECKED_CAST")
    private fun rwPatch(a: List<Any?>): Set<String> {
        // `a` holds the recorded `sendAutomationRWFromArrays` arguments. Index 6 is the
        // `Baseline`, index 13 is the optional contacts write, and the remaining indices from 1 to
        // 12 are reordered into the parameter order that `build` expects, with 3 sockets. Only the
        // keys of the result are kept, and a call shorter than 14 arguments counts as having no
        // contacts.
        val l = { i: Int -> a[i] as List<Int> }
        val base = a[6] as AutomationFlagsWwPatch.Baseline
        return AutomationFlagsWwPatch.build(
            3, l(1), l(2), l(3), l(7), l(8), l(9), l(4), l(5), base, l(10), base.ddvigEvt, l(11), l(12),
            base.groups, a.getOrNull(13) as DryContactsWrite?
        ).keys().asSequence().toSet()
    }

    /**
     * Runs everything queued on the main looper, including `lifecycleScope` coroutines and dialog
     * messages, so each show or click must be followed by this before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search of the descendants in child order, with the receiver excluded, so indices
     * such as `boxes[1]` depend on layout order.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val c = getChildAt(it)
        (if (type.isInstance(c)) listOf(type.cast(c)) else emptyList()) + ((c as? ViewGroup)?.all(type) ?: emptyList())
    }

    @Before
    fun setUp() {
        // Each test gets a new activity, and the dialogs attach to it through the host.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @Test
    fun scheduleJobLoadsSuggestsRemovingNestedPeriodAndSavesTheSocket() {
        // Socket 1 has 08:00–12:00 with mask 31 and 09:00–10:00 with mask 1. Times are `hhmm`
        // integers, so 800 means 08:00. The second period lies inside the first.
        val pool = SchedulePool(
            3, z, z, listOf(listOf(SchedulePeriod(31, 800, 1200), SchedulePeriod(1, 900, 1000)), emptyList(), emptyList()),
            z, z, listOf(127, 127, 127), ""
        )
        val fake = FakeHost(rr(), pool)
        var closed = false
        // Opens the dialog for socket 1, and the callback records that it was closed.
        ScheduleDialogController(fake.host, DialogSwipeHelper(activity)).show(1) { closed = true }
        idle()
        // The first shown dialog is the schedule, while the latest is the nested-period prompt,
        // and its positive button accepts the removal.
        val schedule = ShadowDialog.getShownDialogs().first() as AlertDialog
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        schedule.findViewById<Button>(R.id.btnSave)!!.performClick()
        idle()
        // After the removal, only the 08:00–12:00 period is sent for socket 1, as (start, end,
        // mask).
        assertEquals(listOf(listOf(device, 1, listOf(Triple(800, 1200, 31)))), fake.args("sendScheduleRw"))
        // Neither flags nor siren changed, so neither flag write is expected.
        assertTrue(fake.args("sendAutomationRWFromArrays").isEmpty() && fake.args("sendAutomationActPatch").isEmpty())
        assertTrue(closed && !schedule.isShowing)
        // Closing the dialog is expected to release the session gate.
        assertNull(DialogSessionGate.activeKind())
    }

    @Test
    fun signalsJobWritesContactsAndSirenOnly() {
        // Three contacts that are all in use, with every action set and every `en` value zero.
        val contacts = List(3) { DryContactChannel(use = 1, action = listOf(1, 1, 1), en = z) }
        val fake = FakeHost(rr(contacts = contacts))
        // Opens the dialog for socket 2, so ticking "connect" in the first block sets index 1 of
        // `en[0]`, which gives [0, 1, 0].
        SignalsDialogController(fake.host, DialogSwipeHelper(activity)).show(2)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val first = dialog.findViewById<LinearLayout>(R.id.signalsRows)!!.getChildAt(0) as ViewGroup
        // Флажки блока: использовать, подключить (розетка 2), сообщить, сирена
        val boxes = first.all(CheckBox::class.java)
        boxes[1].performClick()
        // Ticking the siren in the first block is expected to yield `sir_c` [1, 0, 0].
        boxes[3].performClick()
        dialog.findViewById<Button>(R.id.btnSave)!!.performClick()
        idle()
        val rw = fake.args("sendAutomationRWFromArrays").single()
        assertEquals(listOf(0, 1, 0), (rw[13] as DryContactsWrite).en[0])
        // Только входы: события движения и прочие флаги не трогаются
        assertEquals(setOf("cu", "cp", "cmo", "cx", "ca", "ce", "tct"), rwPatch(rw))
        assertEquals("""{"sir_c":[1,0,0]}""", (fake.args("sendAutomationActPatch").single()[1] as JSONObject).toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun singleTimeJobSavesRunAndDisconnectsIt() {
        // Socket 1 has a single run enabled, from 630 to 700 (06:30–07:00), with mask 31.
        val pool = SchedulePool(3, z, listOf(1, 0, 0), List(3) { emptyList() }, listOf(630, 0, 0), listOf(700, 0, 0), listOf(31, 127, 127), "")
        // `odnRasp` starts with socket 1 set to 1, so the first auxiliary box begins ticked and a
        // click unticks it.
        val fake = FakeHost(rr().copy(odnRasp = listOf(1, 0, 0)), pool)
        SingleTimeDialogController(fake.host, DialogSwipeHelper(activity)).show(1)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Флажки над розетками: подключить, сообщить, сирена — однократный запуск отключается
        dialog.findViewById<LinearLayout>(R.id.auxBarContainer)!!.all(CheckBox::class.java)[0].performClick()
        dialog.findViewById<Button>(R.id.btnSave)!!.performClick()
        idle()
        // The run times and mask are sent exactly as they were loaded from the pool.
        assertEquals(listOf(listOf(device, 1, 630, 700, 31)), fake.args("sendSingleTimeRw"))
        val rw = fake.args("sendAutomationRWFromArrays").single()
        // Only the `or` key changes, and the list at index 4 becomes all zeros, which clears the 1
        // that socket 1 started with.
        assertEquals(setOf("or"), rwPatch(rw))
        assertEquals(z, rw[4])
        assertFalse(dialog.isShowing)
    }

    @Test
    fun nestedAndOverlappingPeriodsRespectDaysAndMidnight() {
        // Mask bits run Monday to Sunday, so 31 is Mon–Fri, 1 is Monday, 96 is Sat+Sun and 64 is
        // Sunday. The 22:00–02:00 period crosses midnight into Monday. Overlaps (0,1), (0,5) and
        // (1,5) share weekdays, and (3,4) comes from the night tail. The pair (0,2) is absent
        // because weekdays and weekends share no day.
        val p = listOf(
            Triple("08:00", "12:00", 31), Triple("09:00", "10:00", 1), Triple("11:00", "13:00", 96),
            Triple("22:00", "02:00", 64), Triple("01:00", "01:30", 1), Triple("08:00", "12:00", 31)
        )
        // 09–10 Пн внутри 08–12 Пн-Пт; 01:00 Пн — в хвосте ночи с воскресенья; из двух равных — поздний
        assertEquals(listOf(1, 4, 5), ScheduleDialogController.findNestedPeriods(p))
        // 11–13 по выходным с будними периодами не пересекается
        assertEquals(listOf(0 to 1, 0 to 5, 1 to 5, 3 to 4), ScheduleDialogController.findOverlaps(p))
    }

    @Test
    fun dirtyTrackingIgnoresOrderButSeesPeriodsFlagsAndSiren() {
        val a = Triple("08:00", "12:00", 31)
        val b = Triple("13:00", "14:00", 127)
        // Compares the socket 1 periods in `cur` against the originals a and b, with only the
        // `roz` and siren lists varying and every other list zero.
        val isDirty = { cur: List<Triple<String, String, Int>>, roz: List<Int>, sir: List<Int> ->
            ScheduleDialogController.isScheduleDirty(
                mapOf(1 to cur), mapOf(1 to listOf(a, b)), roz, z, z, z, sir, AutomationActFlags.State()
            )
        }
        // The same two periods in a different order do not count as a change.
        assertFalse(isDirty(listOf(b, a), z, z))
        // A changed day mask, 127 to 31, counts as a change even though the times stay the same.
        assertTrue(isDirty(listOf(a, b.copy(third = 31)), z, z))
        // Removing a period counts as a change.
        assertTrue(isDirty(listOf(a), z, z))
        // A changed `roz` flag marks the schedule dirty even when the periods are unchanged.
        assertTrue(isDirty(listOf(a, b), listOf(0, 1, 0), z))
        // A changed siren list alone also marks the schedule dirty.
        assertTrue(isDirty(listOf(a, b), z, listOf(0, 0, 1)))
    }

    @Test
    fun scheduleSaveSendsChangedSocketsAndChangedFlagsOnly() {
        // `rozRasp` starts as [1, 0, 0] and also serves as the baseline for the flag diff.
        val r = rr(rozRasp = listOf(1, 0, 0))
        val fake = FakeHost(r)
        val controller = ScheduleDialogController(fake.host, DialogSwipeHelper(activity))
        // Socket 2 has identical current and original periods, so it is expected not to be sent.
        val same = mutableListOf(Triple("08:00", "12:00", 31))
        // Mutable holders are passed so that the save can read and replace the current state.
        val act = Ref.ObjectRef<AutomationActFlags.State?>().apply { element = AutomationActFlags.State() }
        // Wrapped in a lambda so that the identical save can run again after a failure is
        // injected.
        val save = {
            runBlocking {
                controller.saveAllDirtySockets(
                    device, mapOf(1 to mutableListOf(Triple("00:45", "06:30", 5)), 2 to same),
                    mapOf(1 to emptyList(), 2 to same.toList()),
                    Ref.ObjectRef<AutomationRRResponse?>().apply { element = r },
                    Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>().apply { element = baselineOf(r) },
                    listOf(1, 1, 0), z, r.rozRasp, z, listOf(1, 1, 1), act, z, listOf(0, 0, 1)
                )
            }
        }
        assertTrue(save())
        // Only socket 1 changed, from empty to one period, and "00:45" and "06:30" are encoded as
        // 45 and 630.
        assertEquals(listOf(listOf(device, 1, listOf(Triple(45, 630, 5)))), fake.args("sendScheduleRw"))
        // Among the flag fields, only `rr` is expected in the patch.
        assertEquals(setOf("rr"), rwPatch(fake.args("sendAutomationRWFromArrays").single()))
        // The siren list [0, 0, 1] is expected to appear as the five-entry `sir_s` row with its
        // third entry set.
        assertEquals("""{"sir_s":[0,0,1,0,0]}""", (fake.args("sendAutomationActPatch").single()[1] as JSONObject).toString())
        // Отказ устройства — сохранение не удалось, окно остаётся открытым
        fake.fail.add("sendScheduleRw")
        // When `sendScheduleRw` answers `false`, the whole save reports failure.
        assertFalse(save())
    }

    @Test
    fun singleTimeFlagsSaveWritesOdnAndSirenRowOne() {
        val r = rr()
        val fake = FakeHost(r)
        val controller = SingleTimeDialogController(fake.host, DialogSwipeHelper(activity))
        // The `odnRasp` values [0, 1, 0] differ from the zero baseline, so the result should be an
        // `or`-only patch. The siren row [0, 1, 0] should become `sir_o` [0, 1, 0, 0, 0].
        val ok = runBlocking {
            SingleTimeDialogController.saveOdnRaspFlagsIfChanged(
                Ref.ObjectRef<AutomationRRResponse?>().apply { element = r },
                Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>().apply { element = baselineOf(r) },
                controller, device, listOf(0, 1, 0), z, z, z,
                Ref.ObjectRef<AutomationActFlags.State?>().apply { element = AutomationActFlags.State() },
                Ref.ObjectRef<List<Int>>().apply { element = z }, listOf(0, 1, 0), z
            )
        }
        assertTrue(ok)
        assertEquals(setOf("or"), rwPatch(fake.args("sendAutomationRWFromArrays").single()))
        assertEquals("""{"sir_o":[0,1,0,0,0]}""", (fake.args("sendAutomationActPatch").single()[1] as JSONObject).toString())
    }

    @Test
    fun daysMasksFromPickerAndPool() {
        var picked = -1
        // The starting mask 0b0000100 ticks only the third box, Wednesday.
        DaysPickerHelper.show(activity, 0b0000100, 0) { picked = it }
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(false, false, true), listOf(R.id.cbMon, R.id.cbTue, R.id.cbWed).map { dialog.findViewById<CheckBox>(it)!!.isChecked })
        dialog.findViewById<Button>(R.id.btnWeekends)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The Weekends button leaves only Saturday and Sunday, which is 0b1100000 = 96.
        assertEquals(0b1100000, picked)
        // Ни одного дня — значит все дни
        DaysPickerHelper.show(activity, 0b0000001, 1) { picked = it }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<CheckBox>(R.id.cbMon)!!.isChecked = false
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(127, picked)
        // Unticking one weekday in the period picker leaves the other days ticked.
        PeriodTimePickerHelper.show(activity, "Период 1", "08.00", "20.00") { _, _, mask -> picked = mask }
        val period = ShadowDialog.getLatestDialog()
        period.findViewById<ViewGroup>(R.id.daysCheckboxesContainer).all(CheckBox::class.java)[1].performClick()
        period.findViewById<Button>(R.id.btnTimeOk).performClick()
        idle()
        // 127 and 2.inv() is 125, which means every day except Tuesday, the second box.
        assertEquals(127 and 2.inv(), picked)

        // Однократный запуск из пула: время и дни, а без запуска — значения по умолчанию и без дней
        val pool = SchedulePool(2, z, listOf(1, 0), listOf(emptyList(), emptyList()), listOf(630, 0), listOf(45, 0), listOf(0, 5), "")
        val starts = mutableMapOf<Int, String>()
        val ends = mutableMapOf<Int, String>()
        val masks = mutableMapOf(2 to 3)
        // Socket 1 takes 06:30 and 00:45, and its mask of 0 becomes 127. Socket 2 falls back to
        // the given defaults, and its existing mask entry of 3 is removed.
        for (ch in 1..2) SingleTimeDialogController.applySingleTimeFromPool("10:00", "11:00", starts, ends, masks, ch, pool)
        assertEquals(mapOf(1 to "06:30", 2 to "10:00"), starts)
        assertEquals(mapOf(1 to "00:45", 2 to "11:00"), ends)
        assertEquals(mapOf(1 to 127), masks)
    }
}
