/*
 * Lets the user choose, for each socket, which automation sources switch it: schedule,
 * temperature, humidity, light, motion, three dry contacts and a one-shot run, each with event and
 * SIR flags and AND/OR grouping. show() takes the single dialog session, inflates the shell and
 * shows the dialog. A coroutine then loads flags, the schedule pool and DR data from the device,
 * builds one block per detected socket and fills the checkboxes. It also stores the baselines that
 * dirty checks and save patches compare against. Leaving for a child form dismisses this dialog,
 * and a pending callback opens the child, whose back action reopens this dialog.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.model.sanitizeContactHoldMinutes
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.service.DryContactsWrite
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.SocketDialogTitleHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Holds only the host and the swipe helper. Each show() call keeps its own state in local
 * variables that its nested functions capture.
 */
class AutomationEventsDialogController(
    internal val host: MainActivityUiHost,
    private val swipeHelper: DialogSwipeHelper
) {

    /**
     * Child form a source's "open settings" action leads to. TEMP, HUM and LIGHT all open the same
     * measurements form.
     */
    internal enum class EffectNav { SCHEDULE, TEMP, HUM, LIGHT, MOTION, SINGLE, SIGNALS }

    /**
     * Read from the host on each access, not cached.
     */
    internal val activity: AppCompatActivity get() = host.hostActivity

    /**
     * Title and message for the prompt shown when a source is enabled but has no rule. The title
     * is the same for every case; only the message depends on the form.
     */
    private fun effectMissingCopy(nav: EffectNav): Pair<String, String> =
        when (nav) {
            EffectNav.SCHEDULE -> "Нет правила" to "Сначала задайте периоды расписания"
            EffectNav.TEMP, EffectNav.HUM, EffectNav.LIGHT -> "Нет правила" to "Сначала задайте порог"
            EffectNav.MOTION -> "Нет правила" to "Сначала настройте датчик движения в параметрах устройства"
            EffectNav.SINGLE -> "Нет правила" to "Сначала задайте интервал однократного запуска"
            EffectNav.SIGNALS -> "Нет правила" to "Сначала настройте сигнал"
        }

    /**
     * A contact's event flag belongs to the contact channel, yet every socket block has its own
     * checkbox for it. This writes the flag into the channel model and brings every copy into
     * line. Every box ends up with a listener that calls back here, which replaces any listener it
     * had before.
     */
    private fun syncContactEvtBoxes(
        contactChannels: List<ContactChannelUi>,
        contactEvtBoxes: List<MutableList<CheckBox>>,
        ci: Int,
        evt: Boolean
    ) {
        contactChannels[ci].evt = evt
        contactEvtBoxes[ci].forEach { cb ->
            if (cb.isChecked != evt) {
                // Detach first so that setting isChecked does not fire the listener and re-enter
                // this method for the same box.
                cb.setOnCheckedChangeListener(null)
                cb.isChecked = evt
            }
            cb.setOnCheckedChangeListener { _, checked ->
                syncContactEvtBoxes(contactChannels, contactEvtBoxes, ci, checked)
            }
        }
    }

    /**
     * Same mirroring for a contact's SIR flag. No model field holds it, so the checkboxes are its
     * only store; isActSirDirty reads the first copy of each contact.
     */
    private fun syncContactSirBoxes(
        contactSirBoxes: List<MutableList<CheckBox>>,
        ci: Int,
        sir: Boolean
    ) {
        contactSirBoxes[ci].forEach { cb ->
            if (cb.isChecked != sir) {
                cb.setOnCheckedChangeListener(null)
                cb.isChecked = sir
            }
            cb.setOnCheckedChangeListener { _, checked ->
                syncContactSirBoxes(contactSirBoxes, ci, checked)
            }
        }
    }

    /**
     * Position s in each contact's summary list is the socket index, because createSocketBlock
     * appends one view per socket in order. A missing action defaults to 1.
     */
    private fun refreshContactSummaries(
        contactChannels: List<ContactChannelUi>,
        contactSummaryViews: List<MutableList<TextView>>,
        ci: Int
    ) {
        val ui = contactChannels[ci]
        contactSummaryViews[ci].forEachIndexed { s, tv ->
            tv.text = AutomationEffectSummaries.contact(ui.polarity, ui.actionBySocket.getOrNull(s) ?: 1)
        }
    }

    /**
     * The channel label uses the zero-based socket (socket - 1) and the names of
     * host.currentDevice, not of the device argument.
     */
    internal fun updateTitle(tvLine1: TextView, tvLine2: TextView, device: Device, deviceAvailable: Boolean, socket: Int) {
        SocketDialogTitleHelper.apply(
            activity, tvLine1, tvLine2,
            "Автоматизация для", device.name, deviceAvailable,
            ChannelLabels.rozCustom(host.currentDevice?.rozNames, socket - 1)
        )
    }

    /**
     * Posted to the decor view so the reopen runs after the current dispatch, such as the child
     * form's close handling, has finished.
     */
    private fun reopenEvents(socket: Int) {
        activity.window.decorView.post { host.openAutomationEvents(socket) }
    }

    // Дочерняя форма открывается только после закрытия текущей; по её завершении форма событий открывается снова
    internal fun launchChild(
        currentSocket: Ref.IntRef,
        motionSettingsOpened: Ref.BooleanRef,
        pendingAfterDismiss: Ref.ObjectRef<(() -> Unit)?>,
        dialog: AlertDialog,
        nav: EffectNav
    ) {
        // Socket fixed now, so the child and the back action both target the socket selected when
        // the user left.
        val socket = currentSocket.element
        if (nav == EffectNav.MOTION) {
            // hasEffectRule treats MOTION as configured once this flag is set.
            motionSettingsOpened.element = true
        }
        // Runs from the dismiss listener after the session gate has been released, so the child
        // form can take its own session.
        pendingAfterDismiss.element = {
            activity.window.decorView.post {
                // The child's back action reopens this form on the same socket.
                val back: () -> Unit = { reopenEvents(socket) }
                when (nav) {
                    EffectNav.SCHEDULE -> host.openAutomationSchedule(socket, back)
                    EffectNav.TEMP, EffectNav.HUM, EffectNav.LIGHT -> host.openAutomationMeasurements(socket, back)
                    EffectNav.MOTION -> host.openDeviceSettings(back)
                    EffectNav.SINGLE -> host.openAutomationSingleTime(socket, back)
                    EffectNav.SIGNALS -> host.openAutomationSignals(socket, back)
                }
            }
        }
        // Dismissing triggers the listener in show(), which releases the gate and runs the pending
        // action.
        dialog.dismiss()
    }

    /**
     * focusSocket is 1-based. It is raised to at least 1 here and clamped to the detected socket
     * count after loading.
     */
    fun show(focusSocket: Int = 1) {
        // Without a selected device nothing opens; only a log line is written.
        val device = host.currentDevice ?: run {
            host.addLogMessage("Не выбрано устройство для настроек автоматики")
            return
        }
        // Only one form may be open at a time. A null result means another kind holds the gate.
        // The session token is later checked with isAlive, so late coroutine results do not touch
        // a closed or replaced form.
        val session = DialogSessionGate.tryAcquire(DialogSessionGate.Kind.EVENTS) ?: run {
            host.addLogMessage("Уже открыта форма (${DialogSessionGate.activeKind()}) — закройте её (Сохранить или Отмена)")
            return
        }

        val shell = SocketDialogShell.inflate(activity, R.layout.content_dialog_events)
        val view = shell.root
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // Action to run once the dialog has closed; launchChild sets it, and Cancel or Save leave
        // it null.
        val pendingAfterDismiss = Ref.ObjectRef<(() -> Unit)?>()
        // The gate is released before the pending action runs. The action is cleared before it is
        // invoked, so it runs at most once.
        dialog.setOnDismissListener {
            DialogSessionGate.release(DialogSessionGate.Kind.EVENTS, session)
            val pending = pendingAfterDismiss.element
            pendingAfterDismiss.element = null
            pending?.invoke()
        }
        val progressBar = shell.pbDialog
        val tvSocketTitleLine1 = shell.tvSocketTitleLine1
        val tvSocketTitleLine2 = shell.tvSocketTitleLine2
        val socketSelectorBar = shell.selectorBar
        // 1-based index of the socket whose block is shown.
        var currentSocketIndex = focusSocket.coerceAtLeast(1)

        val contentRoot = shell.contentRoot
        // The rows container may be the content root itself or a view nested inside it.
        val containerAutomation: LinearLayout = if (contentRoot.id == R.id.automationRows && contentRoot is LinearLayout) {
            contentRoot
        } else {
            contentRoot.findViewById(R.id.automationRows)
        }
        // Stays true until a load or save fails; the title shows it.
        var deviceAvailable: Boolean = true

        // Last SIR state known from the device. While it is null, every SIR flag counts as 0.
        var actBaseline: AutomationActFlags.State? = null
        // This value and the schedule pool are set in loadFromDevice before any block is built,
        // because card summaries and hasEffectRule read them.
        var baselineDrAll: AutomationDrResponse? = null
        var schedulePool: SchedulePool? = null
        val motionSettingsOpened = Ref.BooleanRef()
        // Motion enable values per socket as loaded; a nonzero value counts as a configured motion
        // rule.
        var ddvigEnLoaded: List<Int> = emptyList()
        // Set only after a successful load and passed to finishInitialLoad.
        var initialLoadOk = false
        // Exactly three contact channels. They keep default values unless the device returns
        // flags.
        val contactChannels = MutableList(3) { ContactChannelUi() }

        // Per-socket lists whose positions follow socket order, so index 0 is socket 1.
        val socketControls = mutableListOf<AutomationSocketControls>()
        val socketLayoutRefresh = mutableListOf<() -> Unit>()
        // Indexed by contact, then holding one view per socket block.
        val contactEvtBoxes = List(3) { mutableListOf<CheckBox>() }
        val contactSirBoxes = List(3) { mutableListOf<CheckBox>() }
        val contactSummaryViews = List(3) { mutableListOf<TextView>() }
        val btnSave = shell.btnSave
        // Device flag state to compare against; it stays null if the load failed.
        var baseline: AutomationFlagsWwPatch.Baseline? = null

        fun updateSocketTitle() =
            updateTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocketIndex)

        // Indicators come from the current checkbox state. The one-shot dot also lights when the
        // loaded value is 1 or 2, e.g. odnVals [2, 0] lights socket 1 even with its box unchecked.
        fun updateSocketButtonDots(odnVals: List<Int>) {
            socketControls.forEachIndexed { idx, c ->
                val actAux = (odnVals.getOrNull(idx) == 1 || odnVals.getOrNull(idx) == 2)
                val indicators = SocketIndicators(
                    c.cbTemp.isChecked,
                    c.cbHum.isChecked,
                    c.cbLight.isChecked,
                    c.cbSchedule.isChecked,
                    actAux || c.cbOnce.isChecked,
                    c.cbContactEn.getOrNull(0)?.isChecked == true,
                    c.cbContactEn.getOrNull(1)?.isChecked == true,
                    c.cbContactEn.getOrNull(2)?.isChecked == true,
                    c.cbMotion.isChecked
                )
                socketSelectorBar.setIndicator(idx + 1, indicators)
            }
            // Re-applies the selection highlight after the indicators change.
            socketSelectorBar.updateSelection(currentSocketIndex)
        }

        // Relies on blocks being added in socket order: child i is socket i + 1.
        fun showOnlyCurrentSocketBlock() {
            for (i in 0 until containerAutomation.childCount) {
                val child = containerAutomation.getChildAt(i)
                child.visibility = if (i + 1 == currentSocketIndex) android.view.View.VISIBLE else android.view.View.GONE
            }
        }

        // Сравнение SIR-флагов на форме с последним состоянием с устройства
        fun isActSirDirty(): Boolean {
            // The six SIR rows are read in the same order loadFromDevice fills them: schedule,
            // once, motion, temp, humidity, light. Missing baseline values count as 0.
            val base = actBaseline ?: AutomationActFlags.State()
            for (s in socketControls.indices) {
                val c = socketControls[s]
                val boxes = listOf(c.cbScheduleSir, c.cbOnceSir, c.cbMotionSir, c.cbTempSir, c.cbHumSir, c.cbLightSir)
                for (row in boxes.indices) {
                    val checked = if (boxes[row].isChecked) 1 else 0
                    if (checked != (base.sir.getOrNull(row)?.getOrNull(s) ?: 0)) return true
                }
            }
            for (ci in 0 until 3) {
                // Only the first copy of each contact's SIR box is read, since all copies are kept
                // equal.
                val checked = if (contactSirBoxes.getOrNull(ci)?.firstOrNull()?.isChecked == true) 1 else 0
                if (checked != (base.sirC.getOrNull(ci) ?: 0)) return true
            }
            return false
        }

        // Any difference in flags, groups, contacts or SIR flags counts as unsaved.
        fun isDirty(): Boolean =
            AutomationEventsFlagsHelper.isDirty(socketControls, contactChannels, baseline) || isActSirDirty()

        suspend fun sendActSirPatch() {
            // The returned state becomes the new SIR baseline, so later dirty checks compare
            // against what was sent.
            actBaseline = AutomationEventsFlagsHelper.sendActSirPatch(host, device, actBaseline, socketControls, contactSirBoxes)
        }

        // Builds the contact write from the current controls and channel models; socketCount is
        // not used.
        fun collectContactsWrite(socketCount: Int): DryContactsWrite =
            AutomationEventsFlagsHelper.collectContactsWrite(socketControls, contactChannels)

        // Flags patch first, then SIR patch. An exception from either reaches the caller, which
        // leaves the dialog open.
        suspend fun saveAll() {
            host.sendAutomationFlagsPatch(device, baseline, socketControls, collectContactsWrite(socketControls.size))
            sendActSirPatch()
        }

        // The current socket is copied into a fresh IntRef, so later changes to currentSocketIndex
        // do not affect this call.
        fun launchChild(nav: EffectNav) = this@AutomationEventsDialogController.launchChild(
            Ref.IntRef().apply { element = currentSocketIndex }, motionSettingsOpened, pendingAfterDismiss, dialog, nav
        )

        // With no changes, leave at once. Otherwise the user can save and leave, leave without
        // saving, or cancel and stay.
        fun navigateTo(nav: EffectNav) {
            if (!isDirty()) {
                launchChild(nav)
                return
            }
            AlertDialog.Builder(activity)
                .setTitle("Есть несохранённые изменения")
                .setMessage("Сохранить флаги автоматизации перед переходом?")
                .setPositiveButton("Сохранить") { _, _ ->
                    shell.showSaveProgress()
                    // The child opens only if saveAll completes; launchChild is never reached on
                    // failure.
                    host.hostLifecycleScope.launch {
                        try {
                            saveAll()
                            launchChild(nav)
                        } catch (e: Exception) {
                            // On failure the progress bar is hidden and the form stays open with
                            // its edits.
                            progressBar.visibility = View.GONE
                        }
                    }
                }
                .setNeutralButton("Не сохранять") { _, _ -> launchChild(nav) }
                .setNegativeButton("Отмена", null)
                .show()
        }

        // contactIdx is used only for SIGNALS; out-of-range values count as having no rule. A null
        // pool or DR response means no rule.
        fun hasEffectRule(nav: EffectNav, socketIdx: Int, contactIdx: Int = -1): Boolean =
            when (nav) {
                // A period counts only if it is not 0–0, e.g. start 0 and end 60 counts, while
                // start 0 and end 0 does not. Channels here are 1-based.
                EffectNav.SCHEDULE -> schedulePool?.periodsForChannel(socketIdx + 1)
                    ?.any { !(it.startTime == 0 && it.endTime == 0) } == true
                EffectNav.TEMP -> baselineDrAll?.temp?.hasThresholdForSocket(socketIdx) == true
                EffectNav.HUM -> baselineDrAll?.vlaga?.hasThresholdForSocket(socketIdx) == true
                EffectNav.LIGHT -> baselineDrAll?.svet?.hasThresholdForSocket(socketIdx) == true
                // Counts as configured if motion settings were opened during this dialog or the
                // loaded enable value for the socket is nonzero.
                EffectNav.MOTION -> motionSettingsOpened.element || (ddvigEnLoaded.getOrNull(socketIdx) ?: 0) != 0
                // Both single-run start and end must be nonzero; either one at 0 means no rule.
                EffectNav.SINGLE -> schedulePool?.let { pool ->
                    (pool.singleStartTime.getOrNull(socketIdx) ?: 0) != 0 &&
                        (pool.singleEndTime.getOrNull(socketIdx) ?: 0) != 0
                } ?: false
                EffectNav.SIGNALS -> contactIdx >= 0 && contactIdx < 3 && contactChannels[contactIdx].use
            }

        // Включение источника без настроенного правила откатывается и предлагает перейти к настройке
        fun acceptEffectToggle(
            box: CheckBox,
            nav: EffectNav,
            socketIdx: Int,
            checked: Boolean,
            retry: () -> Unit,
            contactIdx: Int = -1
        ): Boolean {
            // Unchecking is always accepted; only turning a source on needs a rule.
            if (!checked || hasEffectRule(nav, socketIdx, contactIdx)) return true
            // The listener is removed so the revert does not re-enter the guard; retry then
            // attaches the caller's listener again.
            box.setOnCheckedChangeListener(null)
            box.isChecked = false
            retry()
            val (title, msg) = effectMissingCopy(nav)
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("Открыть настройки") { _, _ ->
                    currentSocketIndex = socketIdx + 1
                    navigateTo(nav)
                }
                .setNegativeButton("Отмена", null)
                .show()
            // false tells the caller to skip its onChanged handling.
            return false
        }

        // s is 1-based. Summaries and initial contact flags are read from state loaded before this
        // call, so loadFromDevice must fill those fields first.
        fun createSocketBlock(s: Int): Pair<LinearLayout, AutomationSocketControls> {
            // Pixel sizes are dp values multiplied by the screen density.
            val density = activity.resources.displayMetrics.density
            val idx = s - 1
            val block = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (8 * density).toInt()
                }
                setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
            }

            val socketLabel = TextView(activity).apply {
                text = ChannelLabels.roz(host.currentDevice?.rozNames, idx)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                textSize = 16f
                gravity = android.view.Gravity.CENTER
                setTextColor(ThemeColors.text(activity))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = (6 * density).toInt()
                }
            }

            val effectsCol = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val B = AutomationEventsUiBuilder
            // Формула над группами И/ИЛИ; группы — секции с заголовками
            val formulaView = B.formulaView(activity)
            val sectionGrpI = B.sectionHeader(activity, "Группа И")
            val grpIContainer = B.sectionContainer(activity)
            val sectionGrpOr = B.sectionHeader(activity, "Группа ИЛИ")
            val grpOrContainer = B.sectionContainer(activity)

            // One grouped source card: its row view, enable box, AND/OR chip and dimming callback.
            class EffectSlot(
                val name: String,
                val row: View,
                val cbEn: CheckBox,
                val chip: EffectGrpChip,
                val applyDim: () -> Unit
            )

            // Only cards built through addGroupedSensorCard join the AND/OR groups; the one-shot
            // card stays outside them.
            val wiredSlots = mutableListOf<EffectSlot>()

            // Перерисовка группы И/ИЛИ после прогрузки данных или смены чипов
            fun refreshGroups() {
                // Both containers are emptied first so each row is detached before it is added
                // again, since a view cannot be added while it still has a parent.
                grpIContainer.removeAllViews()
                grpOrContainer.removeAllViews()
                val andNames = mutableListOf<String>()
                val orNames = mutableListOf<String>()
                for (slot in wiredSlots) {
                    slot.applyDim()
                    // Chip wire value 1 puts the row in the OR group; every other value puts it in
                    // AND. Only enabled sources appear in the formula.
                    if (slot.chip.wire() == 1) {
                        grpOrContainer.addView(slot.row)
                        if (slot.cbEn.isChecked) orNames.add(slot.name)
                        continue
                    }
                    grpIContainer.addView(slot.row)
                    if (slot.cbEn.isChecked) andNames.add(slot.name)
                }
                // Both groups in use means both headers are shown. With only AND rows, the AND
                // header is hidden below and the whole OR section is hidden, so no header shows.
                val both = grpIContainer.childCount > 0 && grpOrContainer.childCount > 0
                sectionGrpI.visibility = if (!both && grpIContainer.childCount <= 0) View.GONE else View.VISIBLE
                grpIContainer.visibility = if (grpIContainer.childCount > 0) View.VISIBLE else View.GONE
                sectionGrpOr.visibility = if (!both && grpOrContainer.childCount <= 0) View.GONE else View.VISIBLE
                grpOrContainer.visibility = if (grpOrContainer.childCount <= 0) View.GONE else View.VISIBLE
                // Если занята только одна группа, её заголовок не нужен
                if (!both) {
                    if (grpIContainer.childCount > 0 && grpOrContainer.childCount == 0) {
                        sectionGrpI.visibility = View.GONE
                    }
                    if (grpOrContainer.childCount > 0 && grpIContainer.childCount == 0) {
                        sectionGrpOr.visibility = View.GONE
                    }
                }
                // The formula text is built from the enabled source names in each group.
                formulaView.text = B.buildFormula(andNames, orNames)
            }

            fun addGroupedSensorCard(
                name: String,
                labelLower: String,
                detail: String,
                onOpen: () -> Unit
            ): AutomationEventsUiBuilder.EffectCardParts {
                // true requests a card with a chip, which is why the chip is taken with !!. Any
                // chip change regroups this socket.
                val parts = B.effectCard(activity, name, detail, onOpen, true)
                val slot = EffectSlot(labelLower, parts.root, parts.cbEn, parts.chip!!, parts.applyDim)
                wiredSlots.add(slot)
                parts.chip!!.onChanged = { refreshGroups() }
                return parts
            }

            var schedulePar = addGroupedSensorCard(
                "Расписание", "расписание",
                AutomationEffectSummaries.schedule(schedulePool, s),
                onOpen = { navigateTo(EffectNav.SCHEDULE) }
            )
            var tempPar = addGroupedSensorCard(
                "Температура", "температура",
                AutomationEffectSummaries.sensor(baselineDrAll?.temp, idx, "°"),
                onOpen = { navigateTo(EffectNav.TEMP) }
            )
            var humiPar = addGroupedSensorCard(
                "Влажность", "влажность",
                AutomationEffectSummaries.sensor(baselineDrAll?.vlaga, idx, "%"),
                onOpen = { navigateTo(EffectNav.HUM) }
            )
            var lightPar = addGroupedSensorCard(
                "Освещённость", "освещённость",
                AutomationEffectSummaries.sensor(baselineDrAll?.svet, idx, "Lx"),
                onOpen = { navigateTo(EffectNav.LIGHT) }
            )

            // One card per contact channel in this socket. Its event box, summary and SIR box are
            // appended to per-contact lists shared across sockets, so copies stay in sync.
            val contactParts = contactChannels.mapIndexed { ci, ch ->
                val label = ChannelLabels.contact(host.currentDevice?.contactNames, ci)
                val card = addGroupedSensorCard(
                    label, label.lowercase(),
                    AutomationEffectSummaries.contact(ch.polarity, ch.actionBySocket.getOrNull(idx) ?: 1),
                    onOpen = { navigateTo(EffectNav.SIGNALS) }
                )
                // The event flag comes from the channel model. Its listener is attached later in
                // bindEnCheckboxes.
                card.cbEvt.isChecked = ch.evt
                contactEvtBoxes[ci].add(card.cbEvt)
                contactSummaryViews[ci].add(card.summaryTv)
                // A contact's SIR flag is on only when the baseline value is exactly 1.
                card.cbSir.isChecked = (actBaseline?.sirC?.getOrNull(ci) ?: 0) == 1
                contactSirBoxes[ci].add(card.cbSir)
                card.cbSir.setOnCheckedChangeListener { _, checked ->
                    syncContactSirBoxes(contactSirBoxes, ci, checked)
                }
                card
            }
            // Passed into the controls as an empty list; nothing here adds to it.
            val contactReserved = mutableListOf<CheckBox>()

            val motionPar = addGroupedSensorCard(
                "Движение", "движение",
                AutomationEffectSummaries.motion(),
                onOpen = { navigateTo(EffectNav.MOTION) }
            )

            // Separator above the one-shot card, which takes no part in AND/OR grouping.
            val specialSep = TextView(activity).apply {
                text = "——— обособленно ———"
                gravity = android.view.Gravity.CENTER
                textSize = 12f
                setTextColor(ThemeColors.text(activity))
                setPadding(0, (8 * density).toInt(), 0, (4 * density).toInt())
            }
            // false builds the card without a chip, so it is not added to wiredSlots.
            val singlePar = B.effectCard(
                activity,
                "Однократный запуск",
                AutomationEffectSummaries.single(schedulePool, idx),
                { navigateTo(EffectNav.SINGLE) },
                false
            )

            effectsCol.addView(formulaView)
            effectsCol.addView(sectionGrpI)
            effectsCol.addView(grpIContainer)
            effectsCol.addView(sectionGrpOr)
            effectsCol.addView(grpOrContainer)
            effectsCol.addView(specialSep)
            effectsCol.addView(singlePar.root)

            // Lays out the groups once now. The refresher lands at index s - 1 in
            // socketLayoutRefresh because blocks are built in socket order.
            refreshGroups()
            socketLayoutRefresh.add { refreshGroups() }

            block.addView(socketLabel)
            block.addView(effectsCol)

            // Every grouped card was built with a chip, so the !! calls below cannot fail for
            // these cards.
            return block to AutomationSocketControls(
                schedulePar.cbEn,
                schedulePar.cbEvt,
                schedulePar.cbSir,
                schedulePar.chip!!,
                tempPar.cbEn,
                tempPar.cbEvt,
                tempPar.cbSir,
                tempPar.chip!!,
                humiPar.cbEn,
                humiPar.cbEvt,
                humiPar.cbSir,
                humiPar.chip!!,
                lightPar.cbEn,
                lightPar.cbEvt,
                lightPar.cbSir,
                lightPar.chip!!,
                motionPar.cbEn,
                motionPar.cbEvt,
                motionPar.cbSir,
                motionPar.chip!!,
                contactParts.map { it.cbEn },
                contactReserved,
                contactParts.map { it.chip!! },
                singlePar.cbEn,
                singlePar.cbEvt,
                singlePar.cbSir,
                singlePar.applyDim
            )
        }

        // Marks the device unreachable and shows that in the title.
        fun setDeviceUnavailable() {
            deviceAvailable = false
            updateSocketTitle()
        }

        // Three requests run one after another. After them, the load stops if the dialog was
        // closed or another session took the gate.
        suspend fun loadFromDevice(layoutDevice: Device) {
            val flagsRR = host.requestAutomationFlags(layoutDevice)
            schedulePool = host.requestSchedulePool(layoutDevice)
            baselineDrAll = host.requestAutomationDRAll(layoutDevice)
            if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.EVENTS, session) || !dialog.isShowing) return

            // Socket count is rozCount if it is positive, else the size of rozRasp, else of
            // odnRasp, else the host's count, capped at 5. Example: rozCount 0 and four rozRasp
            // entries give 4.
            val detectedSocketCount = (flagsRR?.rozCount?.takeIf { it > 0 } ?: when {
                flagsRR != null && flagsRR.rozRasp.isNotEmpty() -> flagsRR.rozRasp.size
                flagsRR != null -> (flagsRR.odnRasp.takeIf { it.isNotEmpty() }?.size ?: host.currentSocketCount)
                else -> host.currentSocketCount
            }).coerceAtMost(5)

            // Clamps the requested socket to the detected range, e.g. focus 7 with 4 sockets
            // selects 4.
            currentSocketIndex = focusSocket.coerceIn(1, detectedSocketCount)

            val odnVals  = flagsRR?.odnRasp    ?: emptyList()
            val rozVals  = flagsRR?.rozRasp    ?: emptyList()
            val tempEn   = flagsRR?.tempEn     ?: emptyList()
            val humEn    = flagsRR?.vlagaEn    ?: emptyList()
            val lightEn  = flagsRR?.svetEn     ?: emptyList()
            val tempEvt  = flagsRR?.tempEvt    ?: emptyList()
            val humEvt   = flagsRR?.vlagaEvt   ?: emptyList()
            val lightEvt = flagsRR?.svetEvt    ?: emptyList()
            val ddvigEn  = flagsRR?.ddvigEn     ?: emptyList()
            val ddvigEvt = flagsRR?.ddvigEvt    ?: emptyList()
            // Kept so hasEffectRule can check motion after loading.
            ddvigEnLoaded = ddvigEn
            val rozEvt   = flagsRR?.rozEvt     ?: emptyList()
            val odnEvt   = flagsRR?.odnEvt     ?: emptyList()

            val groups = flagsRR?.groups ?: SourceGroupFlags()
            // Group flags are padded to the socket count before being used as the baseline.
            val baselineGroups = groups.pad(detectedSocketCount)
            val contactsBase = flagsRR?.contacts.orEmpty()
            actBaseline = flagsRR?.actFlags

            // Contact models are rebuilt only when flags arrived; a missing action defaults to 1
            // and hold values are sanitized per socket.
            if (flagsRR != null) {
                for (ci in 0 until 3) {
                    val ch = contactsBase.getOrNull(ci)
                    contactChannels[ci] = ContactChannelUi(
                        (ch?.use ?: 0) != 0,
                        ch?.polarity ?: 0,
                        ch?.mode ?: 0,
                        (0 until detectedSocketCount).map {
                            ch?.actionOn(it) ?: 1
                        }.toMutableList(),
                        (0 until detectedSocketCount).map {
                            sanitizeContactHoldMinutes(ch?.hold?.getOrNull(it))
                        }.toMutableList(),
                        (ch?.evt ?: 0) != 0
                    )
                }
            }

            // Without flags, every list above is empty, so all indicators come out off.
            socketSelectorBar.rebuild(detectedSocketCount, currentSocketIndex)
            socketSelectorBar.setIndicators(
                if (flagsRR == null)
                    (0 until detectedSocketCount).map { i ->
                        SocketIndicators(
                            tempEn.getOrNull(i) == 1,
                            humEn.getOrNull(i) == 1,
                            lightEn.getOrNull(i) == 1,
                            rozVals.getOrNull(i) == 1,
                            (odnVals.getOrNull(i) ?: 0).let { it == 1 || it == 2 }
                        )
                    }
                else SocketIndicatorsFactory.fromRr(flagsRR, detectedSocketCount)
            )

            // All per-socket lists are cleared so their positions line up with the blocks built
            // next.
            socketControls.clear()
            socketLayoutRefresh.clear()
            contactEvtBoxes.forEach { it.clear() }
            contactSirBoxes.forEach { it.clear() }
            contactSummaryViews.forEach { it.clear() }
            containerAutomation.removeAllViews()

            for (s in 1..detectedSocketCount) {
                val (block, controls) = createSocketBlock(s)
                containerAutomation.addView(block)
                socketControls.add(controls)
                block.visibility = if (s == currentSocketIndex) android.view.View.VISIBLE else android.view.View.GONE
            }

            // The last block gets no bottom margin.
            run {
                val lastIdx = containerAutomation.childCount - 1
                if (lastIdx >= 0) {
                    (containerAutomation.getChildAt(lastIdx)?.layoutParams as? LinearLayout.LayoutParams)
                        ?.bottomMargin = 0
                }
            }

            if (flagsRR != null) {
                deviceAvailable = true
                updateSocketTitle()

                // Contact baseline in the same shape as the contact write produced on save, so
                // dirty checks compare like with like.
                val baseContactEn = contactChannels.map { if (it.use) 1 else 0 }.toMutableList()
                val baseContactPol = contactChannels.map { it.polarity }.toMutableList()
                // An enabled event forces mode 1, e.g. evt on with mode 0 gives 1.
                val baseContactMode = contactChannels.map { if (it.evt) 1 else it.mode }.toMutableList()
                // Actions are reduced to 0 or 1: 0 stays 0 and any other value, such as 2, becomes
                // 1.
                val baseContactAct = contactChannels.map { ch ->
                    (0 until detectedSocketCount).map { s ->
                        if ((ch.actionBySocket.getOrNull(s) ?: 1) == 0) 0 else 1
                    }.toMutableList()
                }.toMutableList()
                val baseContactEvt = contactChannels.map { if (it.evt) 1 else 0 }.toMutableList()
                // The enable mask comes from the raw loaded contacts, not from the channel models.
                val baseContactEnMask = (0 until 3).map { ci ->
                    (0 until detectedSocketCount).map { s -> contactsBase.getOrNull(ci)?.en?.getOrNull(s) ?: 0 }.toMutableList()
                }.toMutableList()
                val baseContactHold = (0 until 3).map { ci ->
                    (0 until detectedSocketCount).map { s ->
                        sanitizeContactHoldMinutes(contactsBase.getOrNull(ci)?.hold?.getOrNull(s))
                    }.toMutableList()
                }.toMutableList()

                // One-shot values 1 and 2 both become 1 in the baseline, matching how the checkbox
                // shows them.
                baseline = AutomationFlagsWwPatch.Baseline(
                    flagsRR.tempEn,
                    flagsRR.vlagaEn,
                    flagsRR.svetEn,
                    flagsRR.tempEvt,
                    flagsRR.vlagaEvt,
                    flagsRR.svetEvt,
                    flagsRR.odnRasp.map { if (it == 1 || it == 2) 1 else 0 },
                    flagsRR.rozRasp,
                    flagsRR.ddvigEn,
                    flagsRR.ddvigEvt,
                    flagsRR.rozEvt,
                    flagsRR.odnEvt,
                    baselineGroups,
                    DryContactsWrite(
                        baseContactEn,
                        baseContactPol,
                        baseContactMode,
                        baseContactAct,
                        baseContactEvt,
                        baseContactEnMask,
                        baseContactHold
                    )
                )

                // A box is set only where the loaded list has an entry for the socket; otherwise
                // it keeps its default. Enable listeners are not bound yet, so these assignments
                // do not trigger the rule guard.
                for (s in 0 until detectedSocketCount) {
                    val c = socketControls.getOrNull(s) ?: continue
                    if (tempEn.isNotEmpty() && s < tempEn.size) c.cbTemp.isChecked = tempEn[s] == 1
                    if (tempEvt.isNotEmpty() && s < tempEvt.size) c.cbTempEvt.isChecked = tempEvt[s] == 1
                    if (humEn.isNotEmpty() && s < humEn.size) c.cbHum.isChecked = humEn[s] == 1
                    if (humEvt.isNotEmpty() && s < humEvt.size) c.cbHumEvt.isChecked = humEvt[s] == 1
                    if (lightEn.isNotEmpty() && s < lightEn.size) c.cbLight.isChecked = lightEn[s] == 1
                    if (lightEvt.isNotEmpty() && s < lightEvt.size) c.cbLightEvt.isChecked = lightEvt[s] == 1
                    // Motion counts as enabled for any nonzero value, while its event flag needs
                    // exactly 1.
                    if (ddvigEn.isNotEmpty() && s < ddvigEn.size) c.cbMotion.isChecked = ddvigEn[s] != 0
                    if (ddvigEvt.isNotEmpty() && s < ddvigEvt.size) c.cbMotionEvt.isChecked = ddvigEvt[s] == 1
                    if (rozVals.isNotEmpty() && s < rozVals.size) c.cbSchedule.isChecked = rozVals[s] == 1
                    if (rozEvt.isNotEmpty() && s < rozEvt.size) c.cbScheduleEvt.isChecked = rozEvt[s] == 1
                    if (odnVals.isNotEmpty() && s < odnVals.size) {
                        c.cbOnce.isChecked = (odnVals[s] == 1 || odnVals[s] == 2)
                    }
                    if (odnEvt.isNotEmpty() && s < odnEvt.size) c.cbOnceEvt.isChecked = (odnEvt[s] == 1)
                    // SIR rows 0–5 are schedule, once, motion, temp, humidity, light, the same
                    // order isActSirDirty compares.
                    val sir = actBaseline?.sir
                    c.cbScheduleSir.isChecked = (sir?.getOrNull(0)?.getOrNull(s) == 1)
                    c.cbOnceSir.isChecked = (sir?.getOrNull(1)?.getOrNull(s) == 1)
                    c.cbMotionSir.isChecked = (sir?.getOrNull(2)?.getOrNull(s) == 1)
                    c.cbTempSir.isChecked = (sir?.getOrNull(3)?.getOrNull(s) == 1)
                    c.cbHumSir.isChecked = (sir?.getOrNull(4)?.getOrNull(s) == 1)
                    c.cbLightSir.isChecked = (sir?.getOrNull(5)?.getOrNull(s) == 1)
                    // Групповые чипы: роль ИЛИ из групп RR
                    c.grpSchedule.setOr(baselineGroups.rozGrp.getOrNull(s) == 1)
                    c.grpTemp.setOr(baselineGroups.tempGrp.getOrNull(s) == 1)
                    c.grpHum.setOr(baselineGroups.vlagaGrp.getOrNull(s) == 1)
                    c.grpLight.setOr(baselineGroups.svetGrp.getOrNull(s) == 1)
                    c.grpMotion.setOr(baselineGroups.ddvigGrp.getOrNull(s) == 1)
                    for (ci in 0 until 3) {
                        val ch = contactsBase.getOrNull(ci)
                        val enBit = ch?.en?.getOrNull(s) == 1
                        c.cbContactEn.getOrNull(ci)?.isChecked = enBit
                        c.grpContact.getOrNull(ci)?.setOr(baselineGroups.contactGrp.getOrNull(ci)?.getOrNull(s) == 1)
                    }
                }

                // Every socket's copy of a contact's event and SIR boxes gets the same value, and
                // the contact summaries are redrawn.
                for (ci in 0 until 3) {
                    val evtOn = contactChannels[ci].evt
                    contactEvtBoxes[ci].forEach { it.isChecked = evtOn }
                    refreshContactSummaries(contactChannels, contactSummaryViews, ci)
                    val sirC = actBaseline?.sirC?.getOrNull(ci) ?: 0
                    contactSirBoxes[ci].forEach { it.isChecked = (sirC == 1) }
                }
                initialLoadOk = true
            } else {
                setDeviceUnavailable()
            }

            // Uses the loaded one-shot values for the lifetime of the dialog.
            fun refreshSocketButtonsAndIndicators() = updateSocketButtonDots(odnVals)

            // Listeners are attached only after the loaded values are in place, so filling the
            // form never runs the rule guard.
            fun bindEnCheckboxes() {
                fun bindEn(box: CheckBox, nav: EffectNav, idx: Int, contactIdx: Int = -1, onChanged: () -> Unit) {
                    // bindEn passes itself as the retry, so after the guard reverts a box the same
                    // listener is attached again.
                    box.setOnCheckedChangeListener { _, checked ->
                        if (!acceptEffectToggle(box, nav, idx, checked, { bindEn(box, nav, idx, contactIdx, onChanged) }, contactIdx)) return@setOnCheckedChangeListener
                        onChanged()
                    }
                }
                // Enable boxes regroup their socket and refresh the dots; event boxes only refresh
                // the dots.
                socketControls.forEachIndexed { idx, c ->
                    // Для En: пересобрать группы колодки и обновить индикаторы
                    val refreshSocket: () -> Unit = {
                        socketLayoutRefresh.getOrNull(idx)?.invoke()
                        refreshSocketButtonsAndIndicators()
                    }
                    val refreshDots: () -> Unit = { refreshSocketButtonsAndIndicators() }
                    bindEn(c.cbTemp, EffectNav.TEMP, idx, onChanged = refreshSocket)
                    bindEn(c.cbHum, EffectNav.HUM, idx, onChanged = refreshSocket)
                    bindEn(c.cbLight, EffectNav.LIGHT, idx, onChanged = refreshSocket)
                    bindEn(c.cbTempEvt, EffectNav.TEMP, idx, onChanged = refreshDots)
                    bindEn(c.cbHumEvt, EffectNav.HUM, idx, onChanged = refreshDots)
                    bindEn(c.cbLightEvt, EffectNav.LIGHT, idx, onChanged = refreshDots)
                    bindEn(c.cbSchedule, EffectNav.SCHEDULE, idx, onChanged = refreshSocket)
                    bindEn(c.cbScheduleEvt, EffectNav.SCHEDULE, idx, onChanged = refreshDots)
                    bindEn(c.cbMotion, EffectNav.MOTION, idx, onChanged = refreshSocket)
                    bindEn(c.cbMotionEvt, EffectNav.MOTION, idx, onChanged = refreshDots)
                    // The one-shot boxes also update the card's dimming.
                    bindEn(c.cbOnce, EffectNav.SINGLE, idx, onChanged = {
                        c.applyOnceDim()
                        refreshSocketButtonsAndIndicators()
                    })
                    bindEn(c.cbOnceEvt, EffectNav.SINGLE, idx, onChanged = {
                        c.applyOnceDim()
                        refreshSocketButtonsAndIndicators()
                    })
                    for (ci in 0 until 3) {
                        val box = c.cbContactEn.getOrNull(ci)
                        if (box != null) {
                            // Contact enable boxes are checked against the SIGNALS rule of their
                            // own contact.
                            bindEn(box, EffectNav.SIGNALS, idx, ci, refreshSocket)
                        }
                    }
                }

                // The socket is taken from currentSocketIndex, because the box being toggled is in
                // the visible block. Once accepted, the sync re-sets every copy and replaces their
                // listeners.
                fun bindContactEvt(ci: Int, box: CheckBox) {
                    box.setOnCheckedChangeListener { _, checked ->
                        val s = currentSocketIndex - 1
                        if (!acceptEffectToggle(box, EffectNav.SIGNALS, s, checked, { bindContactEvt(ci, box) }, ci)) return@setOnCheckedChangeListener
                        syncContactEvtBoxes(contactChannels, contactEvtBoxes, ci, checked)
                        refreshSocketButtonsAndIndicators()
                    }
                }
                for (ci in 0 until 3) {
                    contactEvtBoxes[ci].forEach { box -> bindContactEvt(ci, box) }
                }
            }

            // Order matters: bind listeners, lay out every socket's groups, refresh the dots, then
            // show only the current block.
            bindEnCheckboxes()
            socketLayoutRefresh.forEach { it.invoke() }
            updateSocketButtonDots(odnVals)
            showOnlyCurrentSocketBlock()
            // Socket count and current index are passed as lambdas so the helper reads live
            // values. The returned handler also drives clicks on the selector bar.
            swipeHelper.attachSocketSwipeToView(
                view, shell.socketButtonsContainer,
                { detectedSocketCount },
                { currentSocketIndex }
            ) { s ->
                currentSocketIndex = s
                updateSocketTitle()
                showOnlyCurrentSocketBlock()
                updateSocketButtonDots(odnVals)
            }.let { socketSelectorBar.wireClicks(it) }
        }

        // The title first shows the device as available; a failed load updates it later.
        updateSocketTitle()

        fun exitEventsDialog() {
            dialog.dismiss()
        }

        // Cancel leaves no pending action, so nothing opens after the dismiss.
        shell.btnCancel.setOnClickListener {
            host.cancelInFlightCommandWait()
            exitEventsDialog()
        }
        // The helper receives exitEventsDialog as its exit action, so it closes the dialog through
        // the same dismiss path.
        SocketShellDialogBindings.installExclusiveExit(dialog, host) { exitEventsDialog() }

        // On success the dialog closes only if it is still this session and showing. On failure
        // the device is marked unavailable and the form stays open.
        btnSave.setOnClickListener {
            shell.showSaveProgress()
            host.hostLifecycleScope.launch {
                try {
                    saveAll()
                    if (DialogSessionGate.isAlive(DialogSessionGate.Kind.EVENTS, session) && dialog.isShowing) {
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    deviceAvailable = false
                    updateSocketTitle()
                    progressBar.visibility = View.GONE
                }
            }
        }

        // The shell enters its loading state before anything is loaded.
        shell.beginInitialLoad()

        // Shown before the load: a cached load can finish at once and checks that the form is open.
        dialog.show()
        // Caches are warmed before the load. Any exception marks the device unavailable and is
        // logged.
        host.hostLifecycleScope.launch {
            try {
                host.warmShellCaches(device)
                loadFromDevice(device)
            } catch (e: Exception) {
                setDeviceUnavailable()
                host.addLogMessage("Ошибка при загрузке настроек автоматики: ${e.message}")
            } finally {
                // The loading state ends only if the form is still this session, passing whether
                // the initial load succeeded.
                if (DialogSessionGate.isAlive(DialogSessionGate.Kind.EVENTS, session) && dialog.isShowing) {
                    shell.finishInitialLoad(initialLoadOk)
                }
            }
        }
    }
}
