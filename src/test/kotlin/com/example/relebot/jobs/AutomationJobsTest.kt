/*
 * Drives the main screen's automation dialogs under Robolectric against the Relay-Hall device at
 * HALL, and checks what each save leaves in that device's state. Every test calls start() to open
 * the main screen and select Relay-Hall. It then opens a dialog with open(), acts through tap,
 * pickTime and pickNumber, saves, and reads the result back with state(). state() goes through
 * hall() over UDP. snapshot() records the device state before each test, and tearDown() writes it
 * back with "WW" requests, so tests that share the one device do not see each other's changes. The
 * view helpers find controls by their shown text, so they depend on the exact Russian labels.
 */
package com.example.relebot.jobs

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.MainScreenRig
import com.example.relebot.R
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 22–26: the automation dialogs opened from the main screen, saved to the Relay-Hall stand-in. */
@RunWith(RobolectricTestRunner::class)
class AutomationJobsTest {
    /**
     * Set only by start(), so tearDown checks isInitialized before closing it.
     */
    private lateinit var rig: MainScreenRig
    /**
     * The device state read before the test, with all reply parts merged; tearDown replays it key
     * by key.
     */
    private lateinit var saved: JSONObject

    /**
     * Runs before the test body, so the snapshot is taken before any "WW" request a test sends
     * ahead of start().
     */
    @Before
    fun snapshot() {
        saved = state()
    }

    private fun start() {
        rig = MainScreenRig()
        // The start selects whichever device answered first; these jobs run on Relay-Hall.
        val read = { rig.activity.journalAdapter.snapshotTexts(2000).count { it.endsWith("Статус (Relay-Hall): обновлён") } }
        val before = read()
        rig.row { it.ip == HALL }.performClick()
        rig.idleUntil("Relay-Hall's status read") { read() > before }
    }

    /** Closes the app and writes the stand-in's automation state back as it was before the test. */
    @After
    fun tearDown() {
        // Closes the app only if start() ran, then restores the device whether or not the test
        // passed.
        if (::rig.isInitialized) rig.close()
        // Keys left out of the bulk write: the envelope keys that hall() adds itself, "ps", which
        // the merge loop reads, and "per"/"sgl", which are written per channel below, together
        // with the rest listed.
        val skip = setOf("DevMsg", "name", "prot_v", "msq", "p", "ps", "more", "rc", "cr", "per_f", "per", "sgl_f", "sgl")
        // Each value is written as its JSON text, so a saved "te" of [0,0,0] goes back as
        // "te":[0,0,0].
        hall("WW", saved.keys().asSequence().filter { it !in skip }.joinToString(",") { "\"$it\":${saved.get(it)}" })
        val per = saved.getJSONArray("per")
        val sgl = saved.getJSONArray("sgl")
        // One request per channel, numbered from 1. An empty sgl entry goes as [], and a non-empty
        // one is wrapped once more: a saved [630,700,5] is sent as "sgl":[[630,700,5]].
        for (i in 0 until per.length()) {
            val one = sgl.getJSONArray(i)
            hall("WW", """"ch":${i + 1},"per":${per.get(i)},"sgl":${if (one.length() == 0) "[]" else "[$one]"}""")
        }
    }

    /** One request to the Relay-Hall stand-in from a port of the test's own; a long reply's parts merged. */
    private fun hall(msg: String, fields: String): JSONObject = DatagramSocket(InetSocketAddress("10.77.0.1", 0)).use { s ->
        s.soTimeout = 3000
        // fields is spliced into the JSON text as it stands, so it must be a brace-less,
        // comma-separated list of "key":value pairs.
        val data = """{"DevMsg":"$msg","name":"Relay-Hall","prot_v":"1.6.1",$fields}""".toByteArray()
        s.send(DatagramPacket(data, data.size, InetAddress.getByName(HALL), 8081))
        // Keys from each reply part are copied into one object, and a key repeated in a later part
        // overwrites the earlier value.
        val out = JSONObject()
        var parts = 0
        do {
            // A 65535-byte buffer is large enough for any UDP payload, so no part is truncated.
            val p = DatagramPacket(ByteArray(65535), 65535).also { s.receive(it) }
            val j = JSONObject(String(p.data, 0, p.length))
            j.keys().forEach { out.put(it, j.get(it)) }
        } while (++parts < j.optInt("ps", 1))
        out
    }

    /**
     * The reply is merged from every part, so the assertions and tearDown see every key the
     * request returns.
     */
    private fun state() = hall("RRR", """"b":["flg","auto","tt"],"fmt":{"sch":"compact","sgl":"compact"}""")
    /**
     * With row, returns that element of the array; otherwise the value itself. Both come back as
     * JSON text, so arrays compare as strings such as "[0,1,0]".
     */
    private fun JSONObject.at(key: String, row: Int? = null): String = (row?.let { getJSONArray(key).get(it) } ?: get(key)).toString()

    /**
     * Depth-first, parent before children, keeping only views that are shown. The order matters,
     * because tests pick controls by index, e.g. boxes()[2].
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this) && isShown) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
    private val Dialog.root: View get() = window!!.decorView
    /**
     * Matches by prefix on the first shown TextView, which includes buttons and checkboxes; it
     * throws NoSuchElementException when nothing matches.
     */
    private fun View.find(text: String): TextView = all(TextView::class.java).first { it.text.startsWith(text) }
    private fun Dialog.find(text: String) = root.find(text)
    private fun View.boxes() = all(CheckBox::class.java)
    /** The card, block or row that holds the view titled [text]. */
    private fun Dialog.block(text: String) = find(text).parent as View

    /** Taps [view] and waits until the dialog it opens has loaded from the stand-in. */
    private fun open(view: View): Dialog {
        view.performClick()
        return loaded()
    }

    private fun loaded(): Dialog {
        // Treats an enabled btnSave on the newest dialog as "loaded", so this never returns for a
        // dialog that has no btnSave.
        rig.idleUntil("dialog loaded") { rig.latestDialog().let { it.isShowing && it.findViewById<Button>(R.id.btnSave)?.isEnabled == true } }
        return rig.latestDialog()
    }

    /**
     * Taps the first shown text in the socket bar that starts with the number n.
     */
    private fun Dialog.socket(n: Int) = tap(findViewById<ViewGroup>(R.id.socketButtonsContainer).find("$n"))

    private fun Dialog.save() {
        findViewById<Button>(R.id.btnSave).performClick()
        // Waits for the dialog to close; a save refused by validation keeps it open, so the sensor
        // test clicks btnSave directly instead.
        rig.idleUntil("saved and closed") { !isShowing }
    }

    private fun tap(view: View) {
        view.performClick()
        // The condition is already true, so this wait lets the rig run once after the click
        // without waiting on any state.
        rig.idleUntil("tapped") { true }
    }

    /** Fills the period picker that the app shows, digit by digit as typed, and confirms it. */
    private fun pickTime(start: String, end: String, days: Int? = null) {
        // The picker is whichever dialog is newest when this is called, so the caller must have
        // just opened it.
        val p = rig.latestDialog()
        for ((id, time) in listOf(R.id.etTimeStart to start, R.id.etTimeEnd to end)) {
            val field = p.findViewById<EditText>(id)
            tap(field)
            // Digits are inserted one at a time at the cursor from position 0, so "08.00" arrives
            // as 0, 8, 0, 0; the dot is dropped and formatting is left to the field.
            field.setSelection(0)
            time.filter { it.isDigit() }.forEach {
                field.text.insert(field.selectionStart, it.toString())
                rig.idleUntil("typed") { true }
            }
        }
        // Bit i of the mask sets the i-th day box: 0b0011111 checks the first five boxes and
        // 0b0000101 checks the first and third. Null leaves the boxes as the app set them.
        days?.let { mask -> p.findViewById<View>(R.id.daysCheckboxesContainer).boxes().forEachIndexed { i, b -> b.isChecked = mask shr i and 1 == 1 } }
        tap(p.findViewById(R.id.btnTimeOk))
    }

    /** Turns the app's number picker to [value] and confirms it. */
    private fun pickNumber(value: Int, min: Int) {
        val p = rig.latestDialog() as AlertDialog
        // The picker's value counts from zero, so 25 with min -50 sets index 75.
        p.root.all(NumberPicker::class.java).single().value = value - min
        tap(p.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun eventsFlagsOfASocketAreSavedAndReadBack() {
        // A temperature rule on socket 2, so that its source may be switched on
        hall("WW", """"tu":[0,1,0],"tv":[0,25,0],"ta":[0,1,0]""")
        start()
        var d = open(rig.binding.tvAutomationTitle)
        d.socket(2)
        d.block("Температура").boxes().take(2).forEach { tap(it) }
        tap(d.block("Расписание").boxes()[2])
        // Humidity has no rule: its «Авт» is turned back and its settings are offered instead
        tap(d.block("Влажность").boxes()[0])
        assertFalse(d.block("Влажность").boxes()[0].isChecked)
        // Declines the settings offered for humidity, so that only the socket's flags remain to be
        // saved.
        tap((rig.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        d.save()
        val s = state()
        // Socket 2 sits at index 1; "ve" stays [0,0,0] because the humidity flag was turned back.
        assertEquals(listOf("[0,1,0]", "[0,1,0]", "[0,0,0]", "[0,1,0,0,0]"), listOf(s.at("te"), s.at("tx"), s.at("ve"), s.at("sir_s")))
        d = open(rig.binding.tvAutomationTitle)
        d.socket(2)
        // Reopening reads from the device, so these checks show the save reached it.
        assertEquals(listOf(true, true, false), d.block("Температура").boxes().map { it.isChecked })
        assertTrue(d.block("Расписание").boxes()[2].isChecked)
    }

    @Test
    fun eventsAndMeasurementsFormsFinishLoadingEachTimeTheyOpen() {
        start()
        var events = open(rig.binding.tvAutomationTitle)
        // Every open after the first is answered from the response cache
        repeat(3) {
            events.socket(2)
            val form = open(events.find("Температура"))
            assertTrue(form.find("Настройка условий").isShown)
            tap(form.findViewById(R.id.btnCancel))
            // Cancelling returns to the events dialog, which is looked up again for the next
            // round.
            events = loaded()
        }
    }

    @Test
    fun schedulePeriodsAreAddedCheckedEditedDeletedAndSaved() {
        start()
        val d = open(rig.binding.viewAutoSchedule)
        tap(d.find("+ Добавить период"))
        pickTime("08.00", "20.00")
        // 00:00 – 00:00 sets no time and is refused
        tap(d.find("+ Добавить период"))
        pickTime("00.00", "00.00")
        assertEquals("Период 00:00 – 00:00 не задаёт времени", ShadowToast.getTextOfLatestToast())
        tap(d.find("+ Добавить период"))
        // This period overlaps 08:00–20:00, so the overlaps view that follows must list periods 1
        // and 2.
        pickTime("19.00", "21.00", days = 0b0011111)
        tap(d.find("Пересечения"))
        val info = rig.latestDialog()
        assertTrue(info.find("Период 1 и период 2").isShown)
        tap(info.findViewById(R.id.btnOk))
        tap(d.find("19:00 – 21:00"))
        // Moving the period to start at 20:30 takes it past 20:00, so it no longer overlaps.
        pickTime("20.30", "22.00", days = 0b0011111)
        tap(d.find("+ Добавить период"))
        pickTime("06.00", "07.00")
        // The last Button in the period's row opens its editor, and btnDelete there removes it, so
        // only two periods are saved.
        tap(d.block("06:00 – 07:00").all(Button::class.java).last())
        tap(rig.latestDialog().findViewById(R.id.btnDelete))
        val flags = d.findViewById<View>(R.id.auxBarContainer).boxes()
        tap(flags[0])
        tap(flags[2])
        d.save()
        val s = state()
        // Times are saved as hhmm numbers: 08.00 becomes 800 and 20.30 becomes 2030. The first
        // period got no mask, so it has 127 (all seven bits), while 0b0011111 is 31.
        assertEquals("[[800,2000,127],[2030,2200,31]]", s.at("per", 0))
        assertEquals(listOf("1", "1"), listOf(s.at("rr", 0), s.at("sir_s", 0)))
    }

    @Test
    fun singleRunOpenedFromTheEventsFormIsSavedThenDeleted() {
        start()
        val events = open(rig.binding.tvAutomationTitle)
        tap(events.find("Однократный запуск"))
        var d = loaded()
        tap(d.find("+ Однократный запуск"))
        tap(d.find("Однократно:"))
        pickTime("06.30", "07.00", days = 0b0000101)
        tap(d.findViewById<View>(R.id.auxBarContainer).boxes()[1])
        d.save()
        var s = state()
        // 06.30 becomes 630, and the mask 0b0000101 is saved as 5.
        assertEquals(listOf("[630,700,5]", "1", "1"), listOf(s.at("sgl", 0), s.at("or", 0), s.at("ox", 0)))
        // The events form comes back once the single run is closed
        assertTrue(loaded().find("Автоматизация для").isShown)
        tap(rig.latestDialog().findViewById(R.id.btnCancel))
        d = open(rig.binding.viewAutoOnce)
        tap(d.block("Однократно: 06:30 – 07:00").all(Button::class.java).last())
        tap(rig.latestDialog().findViewById(R.id.btnDelete))
        // Waits on the device itself, reading state() at each check, until the run is gone.
        rig.idleUntil("run deleted") { state().at("sgl", 0) == "[]" }
    }

    @Test
    fun sensorRulesAreSavedAndEqualThresholdsRefused() {
        start()
        val d = open(rig.binding.viewAutoSensors)
        d.socket(2)
        val temp = d.block("Температура")
        tap(temp.boxes()[0])
        tap(temp.find("Диапазон"))
        // Takes the first and third text fields of the block; the middle one is not used.
        val (val1, _, val2) = temp.all(EditText::class.java)
        val choices = temp.all(Spinner::class.java)
        choices[0].setSelection(1)
        choices[1].setSelection(1)
        tap(val1)
        pickNumber(25, -50)
        tap(val2)
        pickNumber(25, -50)
        // Equal thresholds: the validator blocks the save
        d.findViewById<Button>(R.id.btnSave).performClick()
        val msg = rig.latestDialog()
        assertEquals("Нельзя сохранить", msg.find("Нельзя").text)
        tap(msg.findViewById(R.id.btnOk))
        // The device still has its earlier "te", so nothing was sent.
        assertEquals("[0,0,0]", state().at("te"))
        tap(val2)
        pickNumber(20, -50)
        d.save()
        val s = state()
        assertEquals(
            listOf("[0,1,0]", "[0,1,0]", "[0,25,0]", "[0,1,0]", "[0,0,0]", "[0,20,0]", "[0,0,0]", "[0,2,0]"),
            listOf("te", "tu", "tv", "ta", "tu2", "tv2", "ta2", "tgi2").map { s.at(it) }
        )
    }

    @Test
    fun dryContactSettingsAreSaved() {
        start()
        val d = open(rig.binding.viewAutoSignals)
        val in1 = d.block("IN1")
        // Every checkbox in the IN1 block is toggled, and then the three labelled controls are
        // tapped once each.
        in1.boxes().forEach { tap(it) }
        listOf("Срабатывание", "Режим", "Действие").forEach { tap(in1.find(it)) }
        in1.all(EditText::class.java).single().setText("15")
        // A hold beyond 240 minutes is not taken
        d.block("IN2").all(EditText::class.java).single().setText("999")
        d.save()
        val s = state()
        assertEquals(
            listOf("[1,0,0]", "[1,0,0]", "[1,0,0]", "[1,0,0]", "[1,0,0]", "[0,1,1]", "[15,0,0]", "[0,0,0]", "[1,0,0]"),
            listOf(s.at("cu"), s.at("cp"), s.at("cmo"), s.at("cx"), s.at("ce", 0), s.at("ca", 0), s.at("tct", 0), s.at("tct", 1), s.at("sir_c"))
        )
    }

    private companion object {
        /**
         * The address hall() sends to on port 8081, which start() uses to pick the device's row.
         */
        const val HALL = "10.77.0.2"
    }
}
