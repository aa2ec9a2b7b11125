/*
 * Shows the dry-contact signals dialog for the current device. The form holds one ChannelState per
 * dry contact, each with per-socket lists for action, enable and hold, and shows only the selected
 * socket's entries. show takes an exclusive DialogSessionGate session, builds and shows the shell,
 * then loads automation flags in a coroutine. From that response it fills the channels, stores a
 * Baseline built from the same data and renders the rows. Switching sockets by swipe or tap
 * rebuilds the rows for that socket. Save hands the shared Ref holders and channel list to
 * SignalsSaveTask. The session is released on dismiss, and a load result that arrives after the
 * session or dialog is gone is dropped.
 */
package com.example.relebot.ui.dialog

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.DRY_CONTACT_COUNT
import com.example.relebot.domain.model.sanitizeContactHoldMinutes
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.service.DryContactsWrite
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.SocketDialogTitleHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Окно «Сигналы»: сухие контакты (использование, полярность, режим, по розеткам — действие,
 * включение, удержание; сообщить, сирена) из флагов автоматики; сохранение — SignalsSaveTask.
 */
class SignalsDialogController(
    val host: MainActivityUiHost,
    private val swipeHelper: DialogSwipeHelper
) {

    /**
     * Read through host on every access rather than stored.
     */
    val activity: AppCompatActivity
        get() = host.hostActivity

    /** Флаги pod/msg/sir устройства на момент загрузки (база для sir_c). */
    var actBaseline: AutomationActFlags.State? = null

    /** Сухой контакт на форме; action, en и hold — по розеткам. */
    class ChannelState(
        var use: Boolean = false,
        var polarity: Int = 0,
        var mode: Int = 0,
        val action: MutableList<Int> = mutableListOf(),
        val en: MutableList<Int> = mutableListOf(),
        val hold: MutableList<Int> = mutableListOf(),
        var evt: Boolean = false,
        var sir: Boolean = false,
    )

    /**
     * focusSocket counts from 1 and is clamped into 1..socketCount. onClosed runs from the dismiss
     * listener after the session is released. With no device selected, or with another form
     * holding the gate, show only logs a message and returns.
     */
    fun show(focusSocket: Int = 1, onClosed: (() -> Unit)? = null) {
        val device = host.currentDevice ?: run {
            host.addLogMessage("Не выбрано устройство для настроек сигналов")
            return
        }
        /**
         * A null session means another form already holds the gate. The token is released on
         * dismiss and checked by the load coroutine before it touches the form.
         */
        val session = DialogSessionGate.tryAcquire(DialogSessionGate.Kind.SIGNALS) ?: run {
            host.addLogMessage("Уже открыта форма (${DialogSessionGate.activeKind()}) — закройте её (Сохранить или Отмена)")
            return
        }

        val shell = SocketDialogShell.inflate(activity, R.layout.content_dialog_signals)
        val view = shell.root
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        dialog.setOnDismissListener {
            DialogSessionGate.release(DialogSessionGate.Kind.SIGNALS, session)
            onClosed?.invoke()
        }
        val rows = shell.contentRoot.findViewById<LinearLayout>(R.id.signalsRows)
        val selectorBar = shell.selectorBar
        val density = activity.resources.displayMetrics.density

        /**
         * Ref holders let these closures, the static helpers and SignalsSaveTask share and change
         * the same values. The count is at least 1: a count of 0 becomes 1, and focusSocket 3 is
         * then clamped to 1.
         */
        val socketCount = Ref.IntRef().apply { element = host.currentSocketCount.coerceAtLeast(1) }
        val currentSocket = Ref.IntRef().apply { element = focusSocket.coerceIn(1, socketCount.element) }
        val deviceAvailable = Ref.BooleanRef().apply { element = true }
        val flagsBaseline = Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>()
        /**
         * Fixed at DRY_CONTACT_COUNT entries; their per-socket lists stay empty until the load
         * fills them.
         */
        val channels = List(DRY_CONTACT_COUNT) { ChannelState() }
        var rr: AutomationRRResponse? = null

        /**
         * Before the load, rr is null and each socket gets default indicators; the channels' en
         * lists are overlaid in both cases, so enable edits show at once.
         */
        fun refreshIndicators() {
            val n = socketCount.element
            val base = rr?.let { SocketIndicatorsFactory.fromRr(it, n) } ?: List(n) { SocketIndicators() }
            selectorBar.setIndicators(SocketIndicatorsFactory.withSignalEn(base, channels.map { it.en }, n))
            selectorBar.updateSelection(currentSocket.element)
        }

        // Кнопка-переключатель 0/1 с подписью для каждого значения
        fun toggle(off: String, on: String, get: () -> Int, set: (Int) -> Unit): Button =
            Button(activity).apply {
                isAllCaps = false
                text = if (get() == 0) off else on
                // The label and the flip both treat any nonzero value as 1, so a stored 2 shows
                // the second label and flips to 0.
                setOnClickListener {
                    set(if (get() == 0) 1 else 0)
                    text = if (get() == 0) off else on
                }
            }

        /**
         * Out-of-range indices are ignored, so an edit made while the lists are still empty
         * (before the load) is dropped instead of throwing.
         */
        fun setAt(list: MutableList<Int>, s: Int, value: Int) {
            if (s in list.indices) list[s] = value
        }

        /**
         * The socket index s is fixed when the block is built, so every listener in it writes to
         * that socket; a socket change has to call rebuildRows to retarget them.
         */
        fun channelBlock(ci: Int, ch: ChannelState): View {
            val s = currentSocket.element - 1
            val pad = (8 * density).toInt()
            val details = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val cbUse = CheckBox(activity).apply {
                text = ChannelLabels.contact(host.currentDevice?.contactNames, ci)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ThemeColors.text(activity))
                isChecked = ch.use
                // An unused contact only dims its details to half alpha; they stay visible and
                // editable.
                details.alpha = if (ch.use) 1f else 0.5f
                setOnCheckedChangeListener { _, checked ->
                    ch.use = checked
                    details.alpha = if (checked) 1f else 0.5f
                }
            }
            details.addView(toggle("Срабатывание: есть сигнал", "Срабатывание: нет сигнала", { ch.polarity }) { ch.polarity = it })
            details.addView(toggle("Режим: по уровню", "Режим: по импульсу", { ch.mode }) { ch.mode = it })
            details.addView(TextView(activity).apply {
                text = ChannelLabels.roz(host.currentDevice?.rozNames, s)
                setTextColor(ThemeColors.textMuted(activity))
                setPadding(0, pad, 0, 0)
            })
            // Checked only for a stored value of exactly 1; a missing entry shows unchecked.
            val cbEn = CheckBox(activity).apply { isChecked = ch.en.getOrNull(s) == 1 }
            val cbEvt = CheckBox(activity).apply { isChecked = ch.evt }
            val cbSir = CheckBox(activity).apply { isChecked = ch.sir }
            val flags = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            FlagTrioLayout.install(
                activity, flags,
                listOf(
                    FlagTrioLayout.Spec(cbEn, "🔌", "Подключить"),
                    FlagTrioLayout.Spec(cbEvt, "☁️", "Сообщить"),
                    FlagTrioLayout.Spec(cbSir, "🔔", "Сирена")
                )
            )
            // Listeners are attached after isChecked is set, so the initial state writes nothing.
            // A connect change also refreshes the indicators, which are derived from en.
            cbEn.setOnCheckedChangeListener { _, checked ->
                setAt(ch.en, s, if (checked) 1 else 0)
                refreshIndicators()
            }
            cbEvt.setOnCheckedChangeListener { _, checked -> ch.evt = checked }
            cbSir.setOnCheckedChangeListener { _, checked -> ch.sir = checked }
            details.addView(flags)
            // A missing action entry reads as 1, the same default that the load and collectWrite
            // use.
            details.addView(toggle("Действие: ВЫКЛ", "Действие: ВКЛ", { ch.action.getOrElse(s) { 1 } }) { setAt(ch.action, s, it) })
            val etHold = EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(ch.hold.getOrElse(s) { 0 }.toString())
                setTextColor(ThemeColors.text(activity))
                minEms = 3
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(e: Editable?) {
                        // Empty or non-numeric text gives null from toIntOrNull, which is passed
                        // on to sanitizeContactHoldMinutes like any other value; the field's own
                        // text is left as typed.
                        setAt(ch.hold, s, sanitizeContactHoldMinutes(e?.toString()?.toIntOrNull()))
                    }
                })
            }
            details.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(activity).apply {
                    text = "Удержание, мин (0–240):"
                    setTextColor(ThemeColors.text(activity))
                })
                addView(etHold)
            })
            return LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.box_border)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = pad }
                addView(cbUse)
                addView(details)
            }
        }

        /**
         * Replaces every channel block with one built for the current socket.
         */
        fun rebuildRows() {
            rows.removeAllViews()
            channels.forEachIndexed { ci, ch -> rows.addView(channelBlock(ci, ch)) }
        }

        /**
         * The swipe helper returns the socket-change handler, which the selector bar also uses for
         * clicks, so swipe and tap both update the socket, the title, the selection and the rows.
         */
        selectorBar.rebuild(socketCount.element, currentSocket.element)
        swipeHelper.attachSocketSwipeToView(
            view, shell.socketButtonsContainer,
            { socketCount.element },
            { currentSocket.element }
        ) { s ->
            currentSocket.element = s
            updateTitle(this, shell, device, deviceAvailable, currentSocket)
            selectorBar.updateSelection(s)
            rebuildRows()
        }.let { selectorBar.wireClicks(it) }
        updateTitle(this, shell, device, deviceAvailable, currentSocket)

        shell.btnCancel.setOnClickListener {
            // Any pending command wait is cancelled before the dialog closes.
            host.cancelInFlightCommandWait()
            dialog.dismiss()
        }
        SocketShellDialogBindings.installExclusiveExit(dialog, host) { dialog.dismiss() }
        /**
         * Progress is shown before the coroutine starts; an exception from the save task is only
         * logged here.
         */
        shell.btnSave.setOnClickListener {
            shell.showSaveProgress()
            host.hostLifecycleScope.launch {
                try {
                    SignalsSaveTask(
                        channels, this@SignalsDialogController, flagsBaseline, device, session, dialog,
                        deviceAvailable, shell.pbDialog, socketCount, shell, currentSocket
                    ).run()
                } catch (e: Exception) {
                    host.addLogMessage("Ошибка сохранения сигналов: ${e.message}")
                }
            }
        }

        // Показ до загрузки: загрузка проверяет, что окно ещё открыто.
        dialog.show()
        /**
         * beginInitialLoad runs before the request, and finishInitialLoad runs in finally only
         * while the dialog is still live.
         */
        shell.beginInitialLoad()
        host.hostLifecycleScope.launch {
            var loadOk = false
            try {
                val flags = host.requestAutomationFlags(device)
                // Checked after the suspending request: if the dialog was closed or the session
                // was taken by another form meanwhile, nothing in the form is touched.
                if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.SIGNALS, session) || !dialog.isShowing) {
                    return@launch
                }
                // No response marks the device unavailable in the title; loadOk stays false, and
                // no rows or baseline are built.
                if (flags == null) {
                    deviceAvailable.element = false
                    updateTitle(this@SignalsDialogController, shell, device, deviceAvailable, currentSocket)
                } else {
                    rr = flags
                    actBaseline = flags.actFlags
                    // Every per-socket list is rebuilt with exactly n entries. A contact missing
                    // from the response gives use 0, action 1, en 0 and a sanitized null hold; for
                    // example, n = 2 and no contact give action [1, 1] and en [0, 0].
                    val n = socketCount.element
                    channels.forEachIndexed { ci, ch ->
                        val c = flags.contacts.getOrNull(ci)
                        ch.use = (c?.use ?: 0) != 0
                        ch.polarity = c?.polarity ?: 0
                        ch.mode = c?.mode ?: 0
                        ch.action.apply { clear(); addAll((0 until n).map { c?.actionOn(it) ?: 1 }) }
                        ch.en.apply { clear(); addAll((0 until n).map { if (c?.enabledOn(it) == true) 1 else 0 }) }
                        ch.hold.apply { clear(); addAll((0 until n).map { sanitizeContactHoldMinutes(c?.hold?.getOrNull(it)) }) }
                        ch.evt = (c?.evt ?: 0) != 0
                        // Siren comes from the act flags' sirC row by contact index and is on only
                        // for a value of exactly 1.
                        ch.sir = flags.actFlags?.sirC?.getOrNull(ci) == 1
                    }
                    // База — всё как пришло с устройства; сохранение пишет только отличия от неё.
                    flagsBaseline.element = AutomationFlagsWwPatch.Baseline(
                        tempEn = flags.tempEn, vlagaEn = flags.vlagaEn, svetEn = flags.svetEn,
                        tempEvt = flags.tempEvt, vlagaEvt = flags.vlagaEvt, svetEvt = flags.svetEvt,
                        odnRasp = flags.odnRasp, rozRasp = flags.rozRasp,
                        ddvigEn = flags.ddvigEn, ddvigEvt = flags.ddvigEvt,
                        rozEvt = flags.rozEvt, odnEvt = flags.odnEvt, groups = flags.groups,
                        contacts = collectWrite(channels, socketCount)
                    )
                    // Rows and indicators are first rendered after both the channels and the
                    // baseline are set. The baseline contacts were collected from the same freshly
                    // loaded channels, so an unedited form collects a write equal to them.
                    rebuildRows()
                    refreshIndicators()
                    loadOk = true
                }
            } catch (e: Exception) {
                // A failed load is treated like an unavailable device and is also logged.
                deviceAvailable.element = false
                updateTitle(this@SignalsDialogController, shell, device, deviceAvailable, currentSocket)
                host.addLogMessage("Ошибка загрузки сигналов: ${e.message}")
            } finally {
                if (DialogSessionGate.isAlive(DialogSessionGate.Kind.SIGNALS, session) && dialog.isShowing) {
                    shell.finishInitialLoad(loadOk)
                }
            }
        }
    }

    companion object {

        /** Входы формы в запись DryContactsWrite: по [socketCount] значений на каждую розеточную строку. */
        fun collectWrite(channels: List<ChannelState>, socketCount: Ref.IntRef): DryContactsWrite {
            // The socket count is read at call time. Each per-socket list is padded or cut to n
            // entries, with missing action as 1 and missing en as 0; for example, n = 3 and action
            // [0] give [0, 1, 1].
            val n = socketCount.element
            return DryContactsWrite(
                use = channels.map { if (it.use) 1 else 0 },
                polarity = channels.map { it.polarity },
                mode = channels.map { it.mode },
                action = channels.map { ch -> List(n) { ch.action.getOrElse(it) { 1 } } },
                evt = channels.map { if (it.evt) 1 else 0 },
                en = channels.map { ch -> List(n) { ch.en.getOrElse(it) { 0 } } },
                hold = channels.map { ch -> List(n) { sanitizeContactHoldMinutes(ch.hold.getOrNull(it)) } }
            )
        }

        internal fun updateTitle(
            controller: SignalsDialogController,
            shell: SocketDialogShell,
            device: Device,
            deviceAvailable: Ref.BooleanRef,
            currentSocket: Ref.IntRef
        ) {
            // Line two names the current socket (from 0) from host.currentDevice's rozNames, while
            // line one uses the device passed in.
            SocketDialogTitleHelper.apply(
                controller.activity, shell.tvSocketTitleLine1, shell.tvSocketTitleLine2,
                "Сигналы для", device.name, deviceAvailable.element,
                ChannelLabels.rozCustom(controller.host.currentDevice?.rozNames, currentSocket.element - 1)
            )
        }
    }
}
