/*
 * Runs a modal editor for the weekly periods of each socket of the current device, and writes only
 * what changed back to it. The dialog is shown first, and then loadSchedulePoolOnce fills the
 * shared state. That state is the per-socket period lists and their loaded copies, the flag lists
 * rozRasp, rozEvt and act rows with their originals, and the Ref boxes holding the snapshot and
 * baselines. Every edit goes through putPeriod and afterEdit, which re-sort the list, rebuild the
 * rows and offer to remove nested periods. On save, saveAllDirtySockets compares the local state
 * with the loaded copies and sends one write per changed socket, one flags write and one act
 * patch, each only when needed. The companion functions are stateless helpers for dirtiness,
 * overlap, nesting and device-format conversion.
 */
package com.example.relebot.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.SchedulePeriod
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.domain.util.ScheduleUtils
import com.example.relebot.domain.util.TimeUtils
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.SocketDialogTitleHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Окно «Расписание»: недельные периоды (начало, конец, маска дней) по розеткам, флаги
 * подключить/сообщить/сирена, проверка пересечений и вложенных периодов, сохранение изменённых
 * розеток. Загрузка — LoadSchedulePoolOnce, сохранение — RunScheduleSave.
 */
class ScheduleDialogController(
    val host: MainActivityUiHost,
    private val swipeHelper: DialogSwipeHelper
) {

    /**
     * Read through host on every access rather than stored, so it always returns the host's
     * current activity.
     */
    val activity: AppCompatActivity
        get() = host.hostActivity

    /**
     * Redraws both title lines for the selected socket; it is called on socket change, after load
     * failure and by the save path.
     */
    fun updateScheduleTitle(
        tvSocketTitleLine1: TextView,
        tvSocketTitleLine2: TextView,
        device: Device,
        deviceAvailable: Ref.BooleanRef,
        currentSocket: Ref.IntRef
    ) {
        // Socket numbers start at 1, so socket 3 takes custom name index 2. The names come from
        // host.currentDevice, not from the device parameter. deviceAvailable.element is passed on
        // so the title can reflect a failed load.
        SocketDialogTitleHelper.apply(
            activity, tvSocketTitleLine1, tvSocketTitleLine2,
            "Расписание для", device.name, deviceAvailable.element,
            ChannelLabels.rozCustom(host.currentDevice?.rozNames, currentSocket.element - 1)
        )
    }

    fun notifyMainScheduleIndicators(device: Device, rozRaspLocal: List<Int>) {
        // toList hands the host a new list, so later checkbox toggles in the dialog's mutable list
        // do not reach what the host received.
        host.updateAutomationIndicators(device, rozRasp = rozRaspLocal.toList())
    }

    /**
     * Пишет периоды каждой изменённой розетки, затем флаги rr/rx (RW поверх baseline) и строку 0
     * флагов pod/msg/sir. true — все записи подтверждены.
     */
    internal suspend fun saveAllDirtySockets(
        device: Device,
        perSocket: Map<Int, MutableList<Triple<String, String, Int>>>,
        originalData: Map<Int, List<Triple<String, String, Int>>>,
        flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
        flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
        rozRaspLocal: List<Int>,
        rozEvtLocal: List<Int>,
        rozRaspOriginal: List<Int>,
        rozEvtOriginal: List<Int>,
        actPodS: List<Int>,
        actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
        actMsgS: List<Int>,
        actSirS: List<Int>,
    ): Boolean {
        // A failed write clears allOk but does not stop the writes after it, so every changed
        // socket is still attempted.
        var allOk = true
        for ((ch, periods) in perSocket) {
            // Sockets whose period set matches the loaded set, ignoring order, get no write. A
            // socket with no loaded entry is compared against an empty list.
            if (!isSocketDirty(periods, originalData[ch].orEmpty())) continue
            // toDevicePeriods drops 00:00 – 00:00 entries and converts the times before sending.
            if (host.sendScheduleRw(device, ch, toDevicePeriods(periods))) {
                host.addLogMessage("Расписание: сохранена розетка № $ch")
            } else {
                allOk = false
            }
        }
        val snap = flagsSnapshot.element
        // The flags write needs the loaded snapshot, because every field other than the two local
        // lists is taken from it. Before a successful load nothing is sent. The lists are compared
        // element by element.
        if (snap != null && (rozRaspLocal != rozRaspOriginal || rozEvtLocal != rozEvtOriginal)) {
            // All snapshot fields pass through unchanged, so only rozRaspLocal and rozEvtLocal can
            // differ from what was read. flagsBaseline is passed alongside them.
            val ok = host.sendAutomationRWFromArrays(
                device, snap.tempEn, snap.vlagaEn, snap.svetEn,
                snap.odnRasp, rozRaspLocal.toList(), flagsBaseline.element,
                snap.tempEvt, snap.vlagaEvt, snap.svetEvt, snap.ddvigEn,
                rozEvtLocal.toList(), snap.odnEvt
            )
            if (!ok) allOk = false
        }
        // With no baseline loaded, a default State serves as the base.
        val base = actBaseline.element ?: AutomationActFlags.State()
        // withActRow copies every row and overwrites only row 0. For example, a base row [1,0,0,0]
        // with actPodS [0,1] becomes [0,1,0,0], and the other rows stay as they were.
        val next = base.copy(
            pod = withActRow(base.pod, 0, actPodS),
            msg = withActRow(base.msg, 0, actMsgS),
            sir = withActRow(base.sir, 0, actSirS)
        )
        // The patch carries only the differences between next and base. An empty patch means
        // nothing changed, so no command is sent.
        val patch = AutomationActFlags.buildPatch(next, base)
        if (patch.length() > 0) {
            // The baseline moves to next only after the device confirms. After a failure the next
            // save rebuilds the same diff.
            if (host.sendAutomationActPatch(device, patch)) actBaseline.element = next else allOk = false
        }
        return allOk
    }

    /**
     * focusSocket is clamped to the available sockets below. onClosed runs from the dismiss
     * listener, so it fires on any close, whether by save, cancel or otherwise.
     */
    fun show(focusSocket: Int = 1, onClosed: (() -> Unit)? = null) {
        // With no device selected, only a log line results and no dialog is built.
        val device = host.currentDevice ?: run {
            host.addLogMessage("Не выбрано устройство для расписания")
            return
        }
        // The gate admits one form at a time. A null session means another kind is open, and its
        // name is logged. The session token obtained here is the one released on dismiss.
        val session = DialogSessionGate.tryAcquire(DialogSessionGate.Kind.SCHEDULE) ?: run {
            host.addLogMessage("Уже открыта форма (${DialogSessionGate.activeKind()}) — закройте её (Сохранить или Отмена)")
            return
        }

        val shell = SocketDialogShell.inflate(activity, R.layout.content_dialog_schedule)
        val view = shell.root
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // Releasing the gate in the dismiss listener frees it on every close path, not only on the
        // buttons.
        dialog.setOnDismissListener {
            DialogSessionGate.release(DialogSessionGate.Kind.SCHEDULE, session)
            onClosed?.invoke()
        }
        val tvSocketTitleLine1 = shell.tvSocketTitleLine1
        val tvSocketTitleLine2 = shell.tvSocketTitleLine2
        val content = shell.contentRoot
        val rowsContainer = content.findViewById<LinearLayout>(R.id.scheduleRows)
        val tvNoSchedule = content.findViewById<TextView>(R.id.tvNoSchedule)
        val selectorBar = shell.selectorBar

        // The count is at least 1, so 1..numCh is never empty. With 4 sockets, a focus of 0
        // becomes 1 and a focus of 9 becomes 4.
        val numCh = host.currentSocketCount.coerceAtLeast(1)
        val currentSocket = Ref.IntRef().apply { element = focusSocket.coerceIn(1, numCh) }
        val deviceAvailable = Ref.BooleanRef().apply { element = true }
        // The Ref boxes are shared mutable holders. The load and save helpers write results into
        // them, and the local closures read the updated values.
        val odnRaspArray = Ref.ObjectRef<List<Int>>().apply { element = emptyList() }
        // These lists stay empty until the load fills them. setFlag checks the index, so checkbox
        // toggles before the load change nothing.
        val rozRaspLocal = mutableListOf<Int>()
        val rozRaspOriginal = mutableListOf<Int>()
        val rozEvtLocal = mutableListOf<Int>()
        val rozEvtOriginal = mutableListOf<Int>()
        val actPodS = mutableListOf<Int>()
        val actMsgS = mutableListOf<Int>()
        val actSirS = mutableListOf<Int>()
        val actBaseline = Ref.ObjectRef<AutomationActFlags.State?>()
        val flagsSnapshot = Ref.ObjectRef<AutomationRRResponse?>()
        val flagsBaseline = Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>()
        // Периоды розеток (с единицы) на форме и как загружены с устройства
        val perSocket = (1..numCh).associateWith { mutableListOf<Triple<String, String, Int>>() }
        // originalData has the same keys as perSocket but is never touched by edits, so dirtiness
        // is always measured against what was last loaded.
        val originalData = (1..numCh).associateWith { mutableListOf<Triple<String, String, Int>>() }
        // Held in Refs because the lambdas are assigned further down but called from functions
        // declared earlier (putPeriod → afterEdit), and they are also passed to the loader.
        val rebuildRowsRef = Ref.ObjectRef<((Int) -> Unit)?>()
        val checkAndSuggestRemoveNestedPeriodsRef = Ref.ObjectRef<((Int) -> Unit)?>()
        // Set only after a load that produced a snapshot. Until then the exit path treats the form
        // as clean.
        var loaded = false
        val flagsBar = DialogConnectNotifyBar.install(activity, shell.auxBarContainer)

        fun refreshIndicators() {
            // The indicators are built from a snapshot copy with the local rozRasp list, so
            // unsaved connect toggles show at once. Nothing is drawn before the load.
            val snap = flagsSnapshot.element ?: return
            selectorBar.setIndicators(
                SocketIndicatorsFactory.fromRr(snap.copy(rozRasp = rozRaspLocal.toList()), numCh)
            )
            selectorBar.updateSelection(currentSocket.element)
        }

        fun setFlag(list: MutableList<Int>, checked: Boolean) {
            // The checkbox state is stored as 1 or 0 at the zero-based index of the current
            // socket. An out-of-range index is ignored.
            val i = currentSocket.element - 1
            if (i in list.indices) list[i] = if (checked) 1 else 0
            refreshIndicators()
        }
        val onConnectChecked: (Boolean) -> Unit = { setFlag(rozRaspLocal, it) }
        val onNotifyChecked: (Boolean) -> Unit = { setFlag(rozEvtLocal, it) }
        val onSirenChecked: (Boolean) -> Unit = { setFlag(actSirS, it) }

        // После правки: периоды по началу, строки заново, проверка вложенных
        fun afterEdit(socket: Int) {
            // Sorting can move periods, so every row is rebuilt and each row's captured index
            // matches the new order.
            perSocket[socket]?.let { ScheduleUtils.sortPeriodsWithMask(it) }
            rebuildRowsRef.element?.invoke(socket)
            checkAndSuggestRemoveNestedPeriodsRef.element?.invoke(socket)
        }

        fun putPeriod(socket: Int, index: Int?, start: String, end: String, mask: Int) {
            val list = perSocket[socket] ?: return
            // The pickers use '.' between hours and minutes, but the lists store ':'. For example,
            // "08.00" becomes "08:00", which keeps isEmptyPeriod and the dirty comparisons
            // consistent.
            val p = Triple(start.replace('.', ':'), end.replace('.', ':'), mask)
            // A 00:00 – 00:00 result is rejected with a toast and the list is left unchanged,
            // whatever the day mask.
            if (isEmptyPeriod(p)) {
                Toast.makeText(activity, "Период 00:00 – 00:00 не задаёт времени", Toast.LENGTH_SHORT).show()
                return
            }
            // A null index appends a new period; otherwise the period at that index is replaced in
            // place.
            if (index == null) list.add(p) else list[index] = p
            afterEdit(socket)
        }

        fun periodRow(socket: Int, index: Int): View {
            val list = perSocket.getValue(socket)
            // start, end and mask are captured when the row is built. The pickers open with these
            // values, and the delete callback removes by this index.
            val (start, end, mask) = list[index]
            val title = "Период ${index + 1}"
            val number = TextView(activity).apply {
                text = "${index + 1}."
                setTextColor(ThemeColors.text(activity))
            }
            val btnTime = Button(activity).apply {
                text = "$start – $end"
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener {
                    // The stored ':' is turned back into '.' for the picker, the reverse of
                    // putPeriod.
                    PeriodTimePickerHelper.show(
                        activity, title, start.replace(':', '.'), end.replace(':', '.'), mask
                    ) { s, e, m -> putPeriod(socket, index, s, e, m) }
                }
            }
            val btnDays = Button(activity).apply {
                text = ScheduleUtils.daysMaskToString(mask)
                isAllCaps = false
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener {
                    // Changing the days keeps the row's start and end times and replaces only the
                    // mask.
                    DaysPickerHelper.show(activity, mask, index) { m -> putPeriod(socket, index, start, end, m) }
                }
            }
            val btnDelete = Button(activity).apply {
                text = "✕"
                setOnClickListener {
                    showDeletePeriodDialog(
                        activity, "Удалить период?",
                        listOf("$title: $start – $end", "Дни: ${ScheduleUtils.daysMaskToString(mask)}"),
                        "Период будет удалён с устройства при сохранении расписания."
                    ) {
                        // The period is removed by the index captured at build time. afterEdit
                        // then rebuilds every row, so the remaining rows get fresh indices.
                        list.removeAt(index)
                        afterEdit(socket)
                    }
                }
            }
            return LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(number)
                addView(btnTime)
                addView(btnDays)
                addView(btnDelete)
            }
        }

        // The container is cleared and refilled with one row per period of the given socket,
        // ordered by start time through RowItem and StartTimeComparator. The empty label shows
        // only for an empty list. The add button appears only while fewer than MAX_PERIODS periods
        // exist, so at 25 it is gone.
        rebuildRowsRef.element = { socket ->
            rowsContainer.removeAllViews()
            val list = perSocket[socket].orEmpty()
            list.mapIndexed { i, p -> RowItem(p.first, false, i) { periodRow(socket, i) } }
                .sortedWith(StartTimeComparator())
                .forEach { rowsContainer.addView(it.createRow()) }
            tvNoSchedule.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            if (list.size < MAX_PERIODS) {
                rowsContainer.addView(Button(activity).apply {
                    text = "+ Добавить период"
                    isAllCaps = false
                    setOnClickListener {
                        // A new period opens at 08.00 – 20.00, titled with the next number. For
                        // example, with 2 periods the title is "Период 3".
                        PeriodTimePickerHelper.show(activity, "Период ${list.size + 1}", "08.00", "20.00") { s, e, m ->
                            putPeriod(socket, null, s, e, m)
                        }
                    }
                })
            }
        }

        // Any period fully inside another, in both time and days, is listed for removal. For
        // example, three identical periods flag indices 1 and 2 and keep 0.
        checkAndSuggestRemoveNestedPeriodsRef.element = { socket ->
            val list = perSocket[socket]
            val nested = list?.let { findNestedPeriods(it) }.orEmpty()
            if (list != null && nested.isNotEmpty()) {
                val lines = nested.joinToString("\n") { i ->
                    "${list[i].first} – ${list[i].second} (${ScheduleUtils.daysMaskToString(list[i].third)})"
                }
                AlertDialog.Builder(activity)
                    .setTitle("Вложенные периоды")
                    .setMessage("Эти периоды целиком лежат внутри других и ничего не добавляют:\n$lines\n\nУдалить их?")
                    .setPositiveButton("Удалить") { _, _ ->
                        nested.sortedDescending().forEach { list.removeAt(it) }
                        // Only the rows are rebuilt here, not the nested check, so the question is
                        // not asked again straight away.
                        rebuildRowsRef.element?.invoke(socket)
                    }
                    .setNegativeButton("Оставить", null)
                    .show()
            }
        }

        content.findViewById<Button>(R.id.btnClear).setOnClickListener {
            // Only the current socket is cleared. The dirty check then sees the difference from
            // its loaded periods.
            perSocket[currentSocket.element]?.clear()
            afterEdit(currentSocket.element)
        }
        content.findViewById<Button>(R.id.btnCheckOverlaps).setOnClickListener {
            val list = perSocket[currentSocket.element].orEmpty()
            // Pairs use list indices and are shown 1-based. Index pair (0,2) appears as "Период 1
            // и период 3", matching the numbering of the rows.
            val pairs = findOverlaps(list)
            val message = if (pairs.isEmpty()) "Пересечений нет" else pairs.joinToString("\n") { (a, b) ->
                "Период ${a + 1} и период ${b + 1}: " + ScheduleUtils.calculateOverlapTime(
                    list[a].first, list[a].second, list[b].first, list[b].second
                )
            }
            val info = activity.layoutInflater.inflate(R.layout.dialog_overlaps_info, null)
            val infoDialog = AlertDialog.Builder(activity).setView(info).create()
            info.findViewById<TextView>(R.id.tvMessage).text = message
            info.findViewById<Button>(R.id.btnOk).setOnClickListener { infoDialog.dismiss() }
            infoDialog.show()
        }

        // Builds one selector entry per socket and highlights the starting socket.
        selectorBar.rebuild(numCh, currentSocket.element)
        // The swipe helper receives suppliers, so it always reads the current count and socket. On
        // a change the callback updates the title, the selection, the flag checkboxes and the
        // rows. The value the helper returns goes to selectorBar.wireClicks.
        swipeHelper.attachSocketSwipeToView(
            view, shell.socketButtonsContainer,
            { numCh },
            { currentSocket.element }
        ) { s ->
            currentSocket.element = s
            updateScheduleTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
            selectorBar.updateSelection(s)
            DialogConnectNotifyBar.syncFlagsBar(
                currentSocket, rozRaspLocal, rozEvtLocal, actSirS,
                flagsBar, onConnectChecked, onNotifyChecked, onSirenChecked
            )
            rebuildRowsRef.element?.invoke(s)
        }.let { selectorBar.wireClicks(it) }
        updateScheduleTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)

        fun saveSchedule() {
            // Progress is shown before the coroutine starts. runScheduleSave receives every piece
            // of shared state. Exceptions are caught and logged.
            shell.showSaveProgress()
            host.hostLifecycleScope.launch {
                try {
                    runScheduleSave(
                        this@ScheduleDialogController, dialog, deviceAvailable, device, shell.pbDialog,
                        perSocket, originalData, flagsSnapshot, flagsBaseline,
                        rozRaspLocal, rozEvtLocal, rozRaspOriginal, rozEvtOriginal,
                        actPodS, actBaseline, actMsgS, actSirS,
                        tvSocketTitleLine1, tvSocketTitleLine2, currentSocket
                    )
                } catch (e: Exception) {
                    host.addLogMessage("Ошибка сохранения расписания: ${e.message}")
                }
            }
        }

        // Чистая форма закрывается сразу, иначе — вопрос о несохранённых изменениях
        fun exitScheduleDialog() {
            // Before a successful load, loaded is false, so a form whose load failed closes
            // without a prompt.
            val dirty = loaded && isScheduleDirty(
                perSocket, originalData, rozRaspLocal, rozRaspOriginal,
                rozEvtLocal, rozEvtOriginal, actSirS, actBaseline.element
            )
            if (!dirty) {
                dialog.dismiss()
                return
            }
            // Discarding dismisses the dialog; choosing to save starts saveSchedule instead.
            UnsavedExitDialogHelper.show(
                activity,
                "Есть несохранённые изменения расписания (в т.ч. в других розетках). Сохранить на устройство?",
                { dialog.dismiss() }
            ) { saveSchedule() }
        }

        shell.btnCancel.setOnClickListener {
            // Any command wait still in progress is cancelled before the exit decision.
            host.cancelInFlightCommandWait()
            exitScheduleDialog()
        }
        // The same exit routine is handed to SocketShellDialogBindings together with the dialog
        // and host.
        SocketShellDialogBindings.installExclusiveExit(dialog, host) { exitScheduleDialog() }
        shell.btnSave.setOnClickListener { saveSchedule() }

        // Показ до загрузки: загрузка проверяет, что окно ещё открыто.
        dialog.show()
        // Runs after show, on the host lifecycle scope. The loader receives the session and dialog
        // together with all shared state and callbacks.
        host.hostLifecycleScope.launch {
            try {
                loadSchedulePoolOnce(
                    shell, this@ScheduleDialogController, device, session, dialog, deviceAvailable,
                    odnRaspArray, rozRaspLocal, rozRaspOriginal, rozEvtLocal, rozEvtOriginal,
                    actPodS, actMsgS, actSirS, actBaseline, flagsSnapshot, flagsBaseline,
                    selectorBar, currentSocket.element, rebuildRowsRef,
                    checkAndSuggestRemoveNestedPeriodsRef, tvSocketTitleLine1, tvSocketTitleLine2,
                    currentSocket, perSocket, originalData, flagsBar,
                    onConnectChecked, onNotifyChecked, onSirenChecked
                )
                // loaded becomes true only when the loader stored a snapshot.
                loaded = flagsSnapshot.element != null
            } catch (e: Exception) {
                // On a load exception the device is marked unavailable, the title is redrawn with
                // that state and the error is logged.
                deviceAvailable.element = false
                updateScheduleTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
                host.addLogMessage("Ошибка загрузки расписания: ${e.message}")
            }
        }
    }

    /**
     * All helpers here are stateless; they depend only on their arguments and on ScheduleUtils and
     * TimeUtils.
     */
    companion object {
        /** Периодов на розетку не больше, чем хранит устройство. */
        const val MAX_PERIODS = 25

        /** 00:00 – 00:00 — пустой период. */
        fun isEmptyPeriod(p: Triple<String, String, Int>): Boolean = p.first == "00:00" && p.second == "00:00"

        /** Периоды канала [channel] из пула в форму и в загруженные данные; [refresh] — перестроить строки. */
        fun applyPoolPeriods(
            perSocket: Map<Int, MutableList<Triple<String, String, Int>>>,
            originalData: Map<Int, MutableList<Triple<String, String, Int>>>,
            rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
            checkAndSuggestRemoveNestedPeriodsRef: Ref.ObjectRef<((Int) -> Unit)?>,
            channel: Int,
            periods: List<SchedulePeriod>,
            refresh: Boolean
        ) {
            val list = perSocket[channel] ?: return
            list.clear()
            // Device periods with both start and end at 0 are dropped, then at most 25 are kept.
            // For example, 30 entries with 3 zero ones leave 27, cut to 25.
            periods.filter { it.startTime != 0 || it.endTime != 0 }.take(MAX_PERIODS).forEach {
                list.add(Triple(TimeUtils.intToTime(it.startTime), TimeUtils.intToTime(it.endTime), it.daysMask))
            }
            ScheduleUtils.sortPeriodsWithMask(list)
            // originalData gets the same sorted periods as a separate list, so a fresh load starts
            // clean and later edits to perSocket do not change it.
            originalData[channel]?.apply {
                clear()
                addAll(list)
            }
            // With refresh false the lists are filled without touching the views.
            if (refresh) {
                rebuildRowsRef.element?.invoke(channel)
                checkAndSuggestRemoveNestedPeriodsRef.element?.invoke(channel)
            }
        }

        /** Розетка изменена, если набор периодов отличается (порядок не важен). */
        fun isSocketDirty(
            current: List<Triple<String, String, Int>>,
            original: List<Triple<String, String, Int>>
        ): Boolean {
            // Sorting is done on copies, so the caller's lists keep their order. [A,B] and [B,A]
            // compare equal, while [A,A] and [A] differ, because duplicates count.
            val a = current.toMutableList().also { ScheduleUtils.sortPeriodsWithMask(it) }
            val b = original.toMutableList().also { ScheduleUtils.sortPeriodsWithMask(it) }
            return a != b
        }

        /** Есть ли несохранённое: периоды любой розетки, флаги rr/rx или сирена (строка 0 sir). */
        fun isScheduleDirty(
            perSocket: Map<Int, List<Triple<String, String, Int>>>,
            originalData: Map<Int, List<Triple<String, String, Int>>>,
            rozRaspLocal: List<Int>,
            rozRaspOriginal: List<Int>,
            rozEvtLocal: List<Int>,
            rozEvtOriginal: List<Int>,
            actSirS: List<Int>,
            actBaseline: AutomationActFlags.State?
        ): Boolean {
            // Only row 0 of sir is compared against the baseline, with entries missing from the
            // baseline treated as 0. The pod and msg rows that save writes are not part of this
            // check.
            val sirBase = (actBaseline ?: AutomationActFlags.State()).sir[0]
            return perSocket.any { (ch, list) -> isSocketDirty(list, originalData[ch].orEmpty()) } ||
                rozRaspLocal != rozRaspOriginal || rozEvtLocal != rozEvtOriginal ||
                actSirS.indices.any { actSirS[it] != (sirBase.getOrNull(it) ?: 0) }
        }

        /** Пары (i < j) периодов, пересекающихся по времени в общий день недели. */
        fun findOverlaps(periods: List<Triple<String, String, Int>>): List<Pair<Int, Int>> =
            periods.indices.flatMap { i ->
                (i + 1 until periods.size).filter { j ->
                    ScheduleUtils.checkPeriodsOverlap(
                        periods[i].first, periods[i].second, periods[i].third,
                        periods[j].first, periods[j].second, periods[j].third
                    )
                }.map { j -> i to j }
            }

        /**
         * Индексы периодов, целиком лежащих внутри другого (время и дни). Из одинаковых периодов
         * отмечается только более поздний, чтобы один из них остался.
         */
        fun findNestedPeriods(periods: List<Triple<String, String, Int>>): List<Int> =
            periods.indices.filter { j ->
                periods.indices.any { i ->
                    i != j && (periods[i] != periods[j] || i < j) && ScheduleUtils.isPeriodInside(
                        periods[i].first, periods[i].second, periods[i].third,
                        periods[j].first, periods[j].second, periods[j].third
                    )
                }
            }

        /** Периоды в формат устройства (начало, конец, дни); пустые не отправляются. */
        fun toDevicePeriods(periods: List<Triple<String, String, Int>>): List<Triple<Int, Int, Int>> =
            periods.filterNot { isEmptyPeriod(it) }.map {
                // Empty periods are filtered out again at send time, whatever path put them in the
                // list.
                Triple(TimeUtils.timeToDeviceInt(it.first), TimeUtils.timeToDeviceInt(it.second), it.third)
            }

        /** Копия матрицы флагов, где в строке [row] первые values.size значений заменены. */
        fun withActRow(rows: List<MutableList<Int>>, row: Int, values: List<Int>): List<MutableList<Int>> =
            rows.mapIndexed { r, list ->
                list.toMutableList().also { copy ->
                    if (r == row) values.forEachIndexed { i, v -> if (i < copy.size) copy[i] = v }
                }
            }

        /** Подтверждение удаления (dialog_delete_period): строки [info] описывают удаляемое. */
        fun showDeletePeriodDialog(
            activity: AppCompatActivity,
            title: String,
            info: List<String>,
            message: String,
            onDelete: () -> Unit
        ) {
            // Inflated with no parent. Each string in info becomes its own text line.
            val view = activity.layoutInflater.inflate(R.layout.dialog_delete_period, null)
            val dialog = AlertDialog.Builder(activity).setView(view).create()
            view.findViewById<TextView>(R.id.tvTitle).text = title
            val llPeriodInfo = view.findViewById<LinearLayout>(R.id.llPeriodInfo)
            info.forEach { line ->
                llPeriodInfo.addView(TextView(activity).apply {
                    text = line
                    setTextColor(ThemeColors.text(activity))
                })
            }
            view.findViewById<TextView>(R.id.tvMessage).text = message
            view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
            view.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // The confirmation is dismissed before onDelete runs, so the rebuild that follows
                // happens with this dialog already closed.
                dialog.dismiss()
                onDelete()
            }
            dialog.show()
        }
    }
}
