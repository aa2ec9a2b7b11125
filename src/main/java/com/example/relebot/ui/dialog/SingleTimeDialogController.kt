/*
 * Shows the one-time run dialog for the selected socket. It lists that socket's schedule periods
 * read-only, plus, once a draft is shown, one editable one-time run row with a delete button, all
 * sorted by start time, above a connect/notify/siren bar. Start time, end time and days mask are
 * kept per socket in maps. The connect, notify and siren flags are kept as local lists next to
 * their originals, so saving can send only what changed. show builds closures over this shared
 * state and passes it to loadSchedulePool, saveSingleTime, saveSingleTimeSchedule and
 * deleteOneTimeRun. The companion resolves per-socket times with defaults, fills them from a
 * SchedulePool and writes changed flags.
 */
package com.example.relebot.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.parser.ScheduleParser
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.domain.util.ScheduleUtils
import com.example.relebot.domain.util.TimeUtils
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.SocketDialogTitleHelper
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Окно «Однократный запуск»: начало, конец и дни по розеткам, флаги подключить/сообщить/сирена,
 * сохранение и удаление. Загрузка и сохранение — в файлах LoadSchedulePool,
 * ApplySchedulePool, SaveSingleTime, SingleTimeConfirm, SingleTimeSave и DeleteOneTimeRun.
 */
class SingleTimeDialogController(
    val host: MainActivityUiHost,
    private val swipeHelper: DialogSwipeHelper
) {

    val activity: AppCompatActivity
        get() = host.hostActivity

    /**
     * Same gate pattern as other socket forms: no device or a busy gate only logs and returns, and
     * the session is released on dismiss.
     */
    fun show(focusSocket: Int = 1, onClosed: (() -> Unit)? = null) {
        val device = host.currentDevice ?: run {
            host.addLogMessage("Не выбрано устройство для однократного запуска")
            return
        }
        val session = DialogSessionGate.tryAcquire(DialogSessionGate.Kind.SINGLE) ?: run {
            host.addLogMessage("Уже открыта форма (${DialogSessionGate.activeKind()}) — закройте её (Сохранить или Отмена)")
            return
        }

        val shell = SocketDialogShell.inflate(activity, R.layout.content_dialog_single_time)
        val view = shell.root
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        dialog.setOnDismissListener {
            DialogSessionGate.release(DialogSessionGate.Kind.SINGLE, session)
            onClosed?.invoke()
        }
        val tvSocketTitleLine1 = shell.tvSocketTitleLine1
        val tvSocketTitleLine2 = shell.tvSocketTitleLine2
        val rowsContainer = shell.contentRoot.findViewById<LinearLayout>(R.id.scheduleRows)
        val selectorBar = shell.selectorBar

        // A plain Int read once when the dialog opens, at least 1; focusSocket is clamped into
        // 1..socketCount.
        val socketCount = host.currentSocketCount.coerceAtLeast(1)
        val currentSocket = Ref.IntRef().apply { element = focusSocket.coerceIn(1, socketCount) }
        val deviceAvailable = Ref.BooleanRef().apply { element = true }
        // Starts empty and is shared with the load and save helpers.
        val odnRaspArray = Ref.ObjectRef<List<Int>>().apply { element = emptyList() }
        // Each Local list is the edited copy of a flag list indexed by socket from 0; its Original
        // holds the loaded values it is compared with on save.
        val odnRaspLocal = mutableListOf<Int>()
        val odnRaspOriginal = mutableListOf<Int>()
        val odnEvtLocal = mutableListOf<Int>()
        val odnEvtOriginal = mutableListOf<Int>()
        val odnSirLocal = mutableListOf<Int>()
        val odnSirOriginal = mutableListOf<Int>()
        // Sockets (from 1) whose one-time run row is currently shown; the save button picks its
        // path from this set.
        val singleDraftShownForSocket = mutableSetOf<Int>()
        val actBaseline = Ref.ObjectRef<AutomationActFlags.State?>()
        val flagsSnapshot = Ref.ObjectRef<AutomationRRResponse?>()
        val flagsBaseline = Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>()
        // Schedule periods per socket as (start, end, days mask), shown only for comparison.
        val perSocket = mutableMapOf<Int, MutableList<Triple<String, String, Int>>>()
        // Новый запуск по умолчанию: с текущего часа на час вперёд.
        val hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val defaultStartTime = String.format(Locale.getDefault(), "%02d:00", hourNow)
        // The end wraps past midnight: at hour 23 the defaults are 23:00 and 00:00.
        val defaultEndTime = String.format(Locale.getDefault(), "%02d:00", (hourNow + 1) % 24)
        val singleTimeStartPerSocket = mutableMapOf<Int, String>()
        val singleTimeEndPerSocket = mutableMapOf<Int, String>()
        val singleTimeDaysMaskPerSocket = mutableMapOf<Int, Int>()
        // Holds the row renderer so that singleRow and the add button, defined before it is
        // assigned, can still trigger a re-render.
        val rebuildRowsRef = Ref.ObjectRef<((Int) -> Unit)?>()
        val flagsBar = DialogConnectNotifyBar.install(activity, shell.auxBarContainer)

        // Does nothing until the load stores a snapshot; it then overlays odnRaspLocal on a copy,
        // so unsaved connect edits show in the indicators.
        fun refreshIndicators() {
            val snap = flagsSnapshot.element ?: return
            selectorBar.setIndicators(
                SocketIndicatorsFactory.fromRr(snap.copy(odnRasp = odnRaspLocal.toList()), socketCount)
            )
            selectorBar.updateSelection(currentSocket.element)
        }

        // Флажок текущей розетки (с единицы) в список, индикаторы сразу отражают правку
        fun setFlag(list: MutableList<Int>, checked: Boolean) {
            val i = currentSocket.element - 1
            // Ignores indices outside the list, so flags toggled before the load fills the lists
            // change nothing.
            if (i in list.indices) list[i] = if (checked) 1 else 0
            refreshIndicators()
        }
        val onConnectChecked: (Boolean) -> Unit = { setFlag(odnRaspLocal, it) }
        val onNotifyChecked: (Boolean) -> Unit = { setFlag(odnEvtLocal, it) }
        val onSirenChecked: (Boolean) -> Unit = { setFlag(odnSirLocal, it) }

        // Pushes the current socket's three flags into the bar and rebinds its handlers; it is
        // called after a socket change or a flag change made in code.
        fun syncBar() = DialogConnectNotifyBar.syncFlagsBar(
            currentSocket, odnRaspLocal, odnEvtLocal, odnSirLocal,
            flagsBar, onConnectChecked, onNotifyChecked, onSirenChecked
        )

        // After confirmation, the run is deleted at once by writing zeros for the socket;
        // deleteOneTimeRun receives the result and all shared state. The progress bar is hidden in
        // finally whether the deletion succeeded or threw.
        fun confirmDelete(socket: Int, info: String) {
            ScheduleDialogController.showDeletePeriodDialog(
                activity, "Удалить однократный запуск?", listOf(info),
                "Запуск будет сразу удалён с устройства."
            ) {
                shell.showSaveProgress()
                host.hostLifecycleScope.launch {
                    try {
                        val ok = host.sendSingleTimeRw(device, socket, 0, 0, 0)
                        deleteOneTimeRun(
                            ok, socket, this@SingleTimeDialogController, device, deviceAvailable,
                            currentSocket, odnRaspOriginal, odnEvtOriginal, odnSirOriginal,
                            odnRaspLocal, odnEvtLocal, odnSirLocal, actBaseline, odnRaspArray,
                            flagsSnapshot, flagsBaseline, singleDraftShownForSocket,
                            tvSocketTitleLine1, tvSocketTitleLine2, flagsBar,
                            onConnectChecked, onNotifyChecked, onSirenChecked, rebuildRowsRef
                        )
                    } catch (e: Exception) {
                        reportOneTimeRunDeleteError(this@SingleTimeDialogController, e)
                    } finally {
                        shell.pbDialog.visibility = View.GONE
                    }
                }
            }
        }

        // Uses stored values for the socket or the defaults. The same info text is shown on the
        // button and in the delete confirmation.
        fun singleRow(socket: Int): View {
            val start = getStartTimeForSocket(singleTimeStartPerSocket, defaultStartTime, socket)
            val end = getEndTimeForSocket(singleTimeEndPerSocket, defaultEndTime, socket)
            val mask = getDaysMaskForSocket(singleTimeDaysMaskPerSocket, socket)
            // Маска 0 — дни не выбраны: при сохранении берётся сегодняшний день.
            val days = if (mask == 0) "сегодня" else ScheduleUtils.daysMaskToString(mask)
            val info = "Однократно: $start – $end · $days"
            val btnTime = Button(activity).apply {
                text = info
                isAllCaps = false
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener {
                    // The picker works with '.' between hours and minutes while the maps store
                    // ':', so the values are converted both ways; for example, "08:30" is passed
                    // as "08.30". A pick stores all three values and re-renders the socket.
                    PeriodTimePickerHelper.show(
                        activity,
                        "Однократный запуск",
                        start.replace(':', '.'),
                        end.replace(':', '.'),
                        mask,
                    ) { s, e, m ->
                        singleTimeStartPerSocket[socket] = s.replace('.', ':')
                        singleTimeEndPerSocket[socket] = e.replace('.', ':')
                        singleTimeDaysMaskPerSocket[socket] = m
                        rebuildRowsRef.element?.invoke(socket)
                    }
                }
            }
            val btnDelete = Button(activity).apply {
                text = "✕"
                setOnClickListener { confirmDelete(socket, info) }
            }
            return LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(btnTime)
                addView(btnDelete)
            }
        }

        fun periodRow(index: Int, period: Triple<String, String, Int>): View = TextView(activity).apply {
            // Периоды расписания показываются для сравнения, правятся в окне «Расписание».
            text = "Расписание, период ${index + 1}: ${period.first} – ${period.second} · " +
                ScheduleUtils.daysMaskToString(period.third)
            setTextColor(ThemeColors.textMuted(activity))
            val pad = (6 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }

        // Collects non-empty schedule periods and, if shown, the draft row; sorts them by start
        // time with StartTimeComparator; and offers the add button only while no draft is shown.
        rebuildRowsRef.element = { socket ->
            rowsContainer.removeAllViews()
            val items = mutableListOf<RowItem>()
            perSocket[socket].orEmpty().forEachIndexed { i, p ->
                if (!ScheduleDialogController.isEmptyPeriod(p)) {
                    items.add(RowItem(p.first, false, i) { periodRow(i, p) })
                }
            }
            if (socket in singleDraftShownForSocket) {
                val start = getStartTimeForSocket(singleTimeStartPerSocket, defaultStartTime, socket)
                items.add(RowItem(start, true) { singleRow(socket) })
            }
            items.sortWith(StartTimeComparator())
            items.forEach { rowsContainer.addView(it.createRow()) }
            if (socket !in singleDraftShownForSocket) {
                rowsContainer.addView(Button(activity).apply {
                    text = "+ Однократный запуск"
                    isAllCaps = false
                    setOnClickListener {
                        // Показанный запуск подключён; флажок «Подключить» можно снять до сохранения.
                        singleDraftShownForSocket.add(socket)
                        // Socket numbers count from 1 and the flag lists from 0, hence socket - 1.
                        if (socket - 1 in odnRaspLocal.indices) odnRaspLocal[socket - 1] = 1
                        syncBar()
                        refreshIndicators()
                        rebuildRowsRef.element?.invoke(socket)
                    }
                })
            }
        }

        // Swipe and selector taps share one handler that updates the socket, the title, the flags
        // bar and the rows.
        selectorBar.rebuild(socketCount, currentSocket.element)
        swipeHelper.attachSocketSwipeToView(
            view, shell.socketButtonsContainer,
            { socketCount },
            { currentSocket.element }
        ) { s ->
            currentSocket.element = s
            updateSingleTimeTitle(this, tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
            selectorBar.updateSelection(s)
            syncBar()
            rebuildRowsRef.element?.invoke(s)
        }.let { selectorBar.wireClicks(it) }
        updateSingleTimeTitle(this, tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)

        shell.btnCancel.setOnClickListener {
            host.cancelInFlightCommandWait()
            dialog.dismiss()
        }
        SocketShellDialogBindings.installExclusiveExit(dialog, host) { dialog.dismiss() }

        // Розетка с показанным запуском сохраняет его время; без него — пишется пустой запуск.
        shell.btnSave.setOnClickListener {
            // The socket is read at click time, before the coroutine starts, so the save uses the
            // socket that was shown when Save was pressed.
            val socket = currentSocket.element
            host.hostLifecycleScope.launch {
                if (socket in singleDraftShownForSocket) {
                    saveSingleTime(
                        shell, currentSocket, this@SingleTimeDialogController, device, shell.pbDialog,
                        singleTimeStartPerSocket, defaultStartTime, singleTimeEndPerSocket, defaultEndTime,
                        singleTimeDaysMaskPerSocket, deviceAvailable, odnRaspArray, odnRaspLocal,
                        rebuildRowsRef, dialog, flagsSnapshot, flagsBaseline, odnEvtLocal,
                        odnRaspOriginal, odnEvtOriginal, actBaseline, odnSirLocal, odnSirOriginal,
                        tvSocketTitleLine1, tvSocketTitleLine2
                    )
                } else {
                    saveSingleTimeSchedule(
                        shell, this@SingleTimeDialogController, device, socket, shell.pbDialog,
                        odnRaspArray, odnRaspLocal, odnEvtLocal, singleDraftShownForSocket,
                        deviceAvailable, rebuildRowsRef, flagsSnapshot, flagsBaseline,
                        odnRaspOriginal, odnEvtOriginal, actBaseline, odnSirLocal, odnSirOriginal,
                        tvSocketTitleLine1, tvSocketTitleLine2, currentSocket, flagsBar,
                        onConnectChecked, onNotifyChecked, onSirenChecked
                    )
                }
            }
        }

        // Показ до загрузки: загрузка проверяет, что окно ещё открыто.
        dialog.show()
        // The starting socket is passed both as the Ref and as its current value.
        host.hostLifecycleScope.launch {
            loadSchedulePool(
                shell, this@SingleTimeDialogController, device, session, dialog, deviceAvailable,
                odnRaspArray, odnRaspLocal, odnRaspOriginal, odnEvtLocal, odnEvtOriginal,
                odnSirLocal, odnSirOriginal, singleDraftShownForSocket, actBaseline,
                flagsSnapshot, flagsBaseline, perSocket, tvSocketTitleLine1, tvSocketTitleLine2,
                currentSocket, defaultStartTime, defaultEndTime, singleTimeStartPerSocket,
                singleTimeEndPerSocket, singleTimeDaysMaskPerSocket, selectorBar,
                currentSocket.element, rebuildRowsRef, flagsBar,
                onConnectChecked, onNotifyChecked, onSirenChecked
            )
        }
    }

    companion object {

        internal fun updateSingleTimeTitle(
            controller: SingleTimeDialogController,
            tvSocketTitleLine1: TextView,
            tvSocketTitleLine2: TextView,
            device: Device,
            deviceAvailable: Ref.BooleanRef,
            currentSocket: Ref.IntRef
        ) {
            SocketDialogTitleHelper.apply(
                controller.activity, tvSocketTitleLine1, tvSocketTitleLine2,
                "Однократный запуск для", device.name, deviceAvailable.element,
                ChannelLabels.rozCustom(controller.host.currentDevice?.rozNames, currentSocket.element - 1)
            )
        }

        /**
         * A socket with no stored start gets the default; getEndTimeForSocket below follows the
         * same rule.
         */
        fun getStartTimeForSocket(starts: Map<Int, String>, defaultStartTime: String, socket: Int): String =
            starts[socket] ?: defaultStartTime

        fun getEndTimeForSocket(ends: Map<Int, String>, defaultEndTime: String, socket: Int): String =
            ends[socket] ?: defaultEndTime

        /** 0 — дни не заданы. */
        fun getDaysMaskForSocket(masks: Map<Int, Int>, socket: Int): Int = masks[socket] ?: 0

        /** Время и дни однократного запуска канала из пула; без запуска — значения по умолчанию. */
        fun applySingleTimeFromPool(
            defaultStartTime: String,
            defaultEndTime: String,
            starts: MutableMap<Int, String>,
            ends: MutableMap<Int, String>,
            masks: MutableMap<Int, Int>,
            channel: Int,
            pool: SchedulePool
        ) {
            // Start and end both 0 mean no run: the defaults are stored and the mask is removed,
            // so getDaysMaskForSocket returns 0. Otherwise, both times and the pool's days mask
            // are stored for the channel.
            val single = ScheduleParser.singleTimeForChannel(pool, channel)
            if (single.startTime != 0 || single.endTime != 0) {
                starts[channel] = TimeUtils.intToTime(single.startTime)
                ends[channel] = TimeUtils.intToTime(single.endTime)
                masks[channel] = single.daysMask
            } else {
                starts[channel] = defaultStartTime
                ends[channel] = defaultEndTime
                masks.remove(channel)
            }
        }

        /**
         * Пишет odn_rasp/odn_evt (RW поверх baseline) и sir однократного запуска (строка 1 флагов
         * sir), если они отличаются от загруженных. false — устройство не подтвердило запись.
         */
        internal suspend fun saveOdnRaspFlagsIfChanged(
            flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
            flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
            controller: SingleTimeDialogController,
            device: Device,
            odnRaspLocal: List<Int>,
            odnEvtLocal: List<Int>,
            odnRaspOriginal: List<Int>,
            odnEvtOriginal: List<Int>,
            actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
            odnRaspArray: Ref.ObjectRef<List<Int>>,
            odnSirLocal: List<Int>,
            odnSirOriginal: List<Int>,
        ): Boolean {
            // The RW write is sent only once a snapshot is loaded and a list differs by content. A
            // failed write returns false before anything is updated; a successful one moves the
            // snapshot and baseline to the written lists.
            val snap = flagsSnapshot.element
            if (snap != null && (odnRaspLocal != odnRaspOriginal || odnEvtLocal != odnEvtOriginal)) {
                val ok = controller.host.sendAutomationRWFromArrays(
                    device, snap.tempEn, snap.vlagaEn, snap.svetEn,
                    odnRaspLocal.toList(), snap.rozRasp, flagsBaseline.element,
                    snap.tempEvt, snap.vlagaEvt, snap.svetEvt, snap.ddvigEn,
                    snap.rozEvt, odnEvtLocal.toList()
                )
                if (!ok) return false
                // Записанное становится базой следующего сравнения.
                flagsSnapshot.element = snap.copy(odnRasp = odnRaspLocal.toList(), odnEvt = odnEvtLocal.toList())
                flagsBaseline.element = flagsBaseline.element?.copy(
                    odnRasp = odnRaspLocal.toList(), odnEvt = odnEvtLocal.toList()
                )
            }
            // Only row 1 of the sir flags is replaced by odnSirLocal, and the patch holds the
            // differences from the base; with no loaded base, a default State is used. An empty
            // patch sends nothing but still moves the baseline, while a rejected patch returns
            // false.
            if (odnSirLocal != odnSirOriginal) {
                val base = actBaseline.element ?: AutomationActFlags.State()
                val next = base.copy(sir = ScheduleDialogController.withActRow(base.sir, 1, odnSirLocal))
                val patch = AutomationActFlags.buildPatch(next, base)
                if (patch.length() > 0 && !controller.host.sendAutomationActPatch(device, patch)) return false
                actBaseline.element = next
            }
            return true
        }
    }
}
