/*
 * Builds and runs the per-socket sensor automation dialog. show() claims a MEASUREMENTS session
 * from DialogSessionGate and inflates the shell. It keeps all editable state in Ref holders and
 * mutable lists and hands those same objects to AutomationMeasurementsInitialLoad, which fills
 * them, and to SaveMeasurementsToDeviceThenDismiss, which writes them. Selecting a socket calls
 * the rebuildRowsForSocket ref, which redraws that socket's rows through SensorConditionsUiHelper;
 * any edit there marks the form dirty. Save validates every socket first, exits go through a dirty
 * check, and dismissal releases the session. The top-level functions turn AutomationSettings
 * arrays into per-slot rules.
 */
package com.example.relebot.ui.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.SensorCombineMode
import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.model.defaultHysteresis
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.validation.SensorRulesValidator
import com.example.relebot.domain.validation.SensorWarningSeverity
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.SocketDialogTitleHelper
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Holds only the host and the swipe helper; per-dialog state lives in the locals of each show()
 * call and is passed explicitly to the helpers below.
 */
class AutomationMeasurementsDialogController(
    internal val host: MainActivityUiHost,
    internal val swipeHelper: DialogSwipeHelper
) {

    /**
     * Read through the host on each access, not cached.
     */
    internal val activity: AppCompatActivity
        get() = host.hostActivity

    /**
     * Default hysteresis by sensor name, used to prefill a new block; any other name, "Движение"
     * included, gives 0.
     */
    private fun getDefaultHysteresis(sensorName: String): Int = when (sensorName) {
        "Температура" -> 2
        "Влажность" -> 20
        "Освещённость" -> 100
        else -> 0
    }

    internal fun updateMeasurementsTitle(
        tvSocketTitleLine1: TextView,
        tvSocketTitleLine2: TextView,
        device: Device,
        deviceAvailable: Ref.BooleanRef,
        currentSocket: Ref.IntRef
    ) {
        // The second title line uses the custom label at zero-based index currentSocket - 1, taken
        // from the host's current device rather than the device argument. deviceAvailable is read
        // at call time, so callers refresh the title after changing it.
        SocketDialogTitleHelper.apply(
            activity, tvSocketTitleLine1, tvSocketTitleLine2,
            "Настройка условий для",
            device.name,
            deviceAvailable.element,
            ChannelLabels.rozCustom(host.currentDevice?.rozNames, currentSocket.element - 1)
        )
    }

    internal fun refreshSelectorBar(
        selectorBar: SocketSelectorBar,
        rr: AutomationRRResponse?,
        socketSlotsState: List<List<SensorTypeSlot>>,
        socketCount: Int,
        openedSocket: Int
    ) {
        // RR indicators are used when available, otherwise blank ones. The temperature, humidity
        // and light flags are then overridden from slots 0, 1 and 2, so unsaved toggles show at once.
        val indicators = rr?.let { SocketIndicatorsFactory.fromRr(it, socketCount) }
            ?: List(socketCount) { SocketIndicators() }
        // One entry per socket even when RR supplied fewer indicators or the slot list is shorter;
        // a missing slot reads as disabled. Example: socketCount 3 with two slot lists gives
        // socket 3 all three flags false.
        val merged = (0 until socketCount).map { idx ->
            val slots = socketSlotsState.getOrNull(idx)
            val base = indicators.getOrNull(idx) ?: SocketIndicators()
            base.copy(
                hasTemp = slots?.getOrNull(0)?.automationEnabled == true,
                hasHum = slots?.getOrNull(1)?.automationEnabled == true,
                hasLight = slots?.getOrNull(2)?.automationEnabled == true
            )
        }
        selectorBar.setIndicators(merged)
        selectorBar.updateSelection(openedSocket)
    }

    /**
     * The first version's load: RR for the socket
     * count, then each socket's stored slots. show() runs the fuller DR load
     * (AutomationMeasurementsInitialLoad); this one stays beside it.
     */
    internal fun loadMeasurementsFromRr(
        device: Device,
        session: Long,
        focusSocket: Int,
        openedSocket: Ref.IntRef,
        socketCount: Ref.IntRef,
        socketSlotsState: MutableList<MutableList<SensorTypeSlot>>,
        groupModes: MutableList<SensorCombineMode>,
        rrCache: Ref.ObjectRef<AutomationRRResponse?>,
        actFlags: Ref.ObjectRef<AutomationActFlags.State?>,
        rebuildRowsForSocket: Ref.ObjectRef<((Int) -> Unit)?>,
        selectorBar: SocketSelectorBar,
        shell: SocketDialogShell
    ) {
        host.hostLifecycleScope.launch {
            try {
                // Waits up to 3000 ms for the reply; any exception from the send or from parsing
                // goes to the catch, which keeps socketCount and rrCache as they were.
                val response = host.sendSelectedIpCommand("RR", timeoutMs = 3000)
                // Checked after the suspension: once the dialog's session is released, the
                // coroutine stops without touching shared state.
                if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.MEASUREMENTS, session)) return@launch
                val rr = AutomationRRResponse(response)
                rrCache.element = rr
                // A non-null result n means n + 1 sockets, so 2 gives 3; null keeps the current
                // count.
                AutomationRRResponse.detectActiveStructure(rr)?.let { socketCount.element = it + 1 }
            } catch (_: Exception) {
                if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.MEASUREMENTS, session)) return@launch
                // After a failure only the act flags are cleared, and loading goes on with the
                // existing socket count.
                actFlags.element = null
            }

            // An out-of-range focus falls back to socket 1; for example, focusSocket 5 with 4
            // sockets opens socket 1.
            openedSocket.element = if (focusSocket in 1..socketCount.element) focusSocket else 1

            // Both lists are rebuilt from empty so index i always belongs to socket i + 1, and
            // every socket starts in AND mode.
            socketSlotsState.clear()
            groupModes.clear()
            repeat(socketCount.element) { index ->
                socketSlotsState.add(host.deviceRepository.readSocketSlots(device.commandIdentity(), index, device.rozNames))
                groupModes.add(SensorCombineMode.AND)
            }

            // The click handler calls through the ref at click time, so it uses whatever rebuild
            // function is set then.
            selectorBar.wireClicks { selected -> rebuildRowsForSocket.element?.invoke(selected) }
            refreshSelectorBar(selectorBar, rrCache.element, socketSlotsState, socketCount.element, openedSocket.element)
            rebuildRowsForSocket.element?.invoke(openedSocket.element)
            // Reached on both the success and the failure path, unless the session ended first.
            shell.finishInitialLoad(ready = true)
        }
    }

    /**
     * The first version's save: one host call writes every socket. Save is disabled and
     * progress shown while writing. The finally block restores both even if saving fails or
     * throws. The dialog closes only when the device confirms the save, and dirty is cleared first
     * so closing does not prompt again. show() runs SaveMeasurementsToDeviceThenDismiss.
     */
    internal fun performSaveMeasurementsToDeviceThenDismiss(
        device: Device,
        socketCount: Ref.IntRef,
        socketSlotsState: List<List<SensorTypeSlot>>,
        groupModes: List<SensorCombineMode>,
        drCache: Ref.ObjectRef<AutomationDrResponse?>,
        actFlags: Ref.ObjectRef<AutomationActFlags.State?>,
        measurementsDirty: Ref.BooleanRef,
        dialog: AlertDialog,
        dialogView: View,
        pbDialog: LinearProgressIndicator
    ) {
        // The same button the finally block re-enables, found by id in the dialog view.
        val btnSave = dialogView.findViewById<Button>(R.id.btnSave)
        host.hostLifecycleScope.launch {
            btnSave.isEnabled = false
            pbDialog.visibility = View.VISIBLE
            try {
                val saved = host.saveAutomationMeasurements(
                    device, socketCount.element, socketSlotsState, groupModes, drCache.element, actFlags.element
                )
                // On a false result the dialog stays open with dirty still set, so the user can
                // save again.
                if (saved) {
                    measurementsDirty.element = false
                    dialog.dismiss()
                }
            } finally {
                pbDialog.visibility = View.GONE
                btnSave.isEnabled = true
            }
        }
    }

    /**
     * Opens the dialog for the host's current device. focusSocket is 1-based, and onClosed runs on
     * every dismissal after the session is released.
     */
    fun show(
        initialSensorName: String = "Температура",
        unit: String = "C",
        focusSocket: Int = 1,
        onClosed: (() -> Unit)? = null
    ) {
        // Checked before acquiring the session, so this early return leaves no session held.
        val device = host.currentDevice ?: run {
            host.addLogMessage("Не выбрано устройство для настроек автоматики")
            return
        }

        // Only one form kind may be open at a time; a null here means another is active, and
        // nothing is built.
        val session = DialogSessionGate.tryAcquire(DialogSessionGate.Kind.MEASUREMENTS) ?: run {
            host.addLogMessage(
                "Уже открыта форма (${DialogSessionGate.activeKind()}) — закройте её (Сохранить или Отмена)"
            )
            return
        }

        val shell = SocketDialogShell.inflate(activity, R.layout.content_dialog_measurements)
        val dialogView = shell.root
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()
        // Every close path ends here, so the session is released before onClosed runs, whichever
        // button closed the form.
        dialog.setOnDismissListener {
            DialogSessionGate.release(DialogSessionGate.Kind.MEASUREMENTS, session)
            onClosed?.invoke()
        }
        // Asks for a visible keyboard and resizes the window so inputs stay above it.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        val tvSocketTitleLine1: TextView = shell.tvSocketTitleLine1
        val tvSocketTitleLine2: TextView = shell.tvSocketTitleLine2
        val socketRows = shell.contentRoot.findViewById<LinearLayout>(R.id.socketRows)
        val pbDialog: LinearProgressIndicator = shell.pbDialog
        val selectorBar: SocketSelectorBar = shell.selectorBar

        val sensorNames = listOf("Температура", "Влажность", "Освещённость")
        val sensorUnits = mapOf(
            "Температура" to "C",
            "Влажность" to "%",
            "Освещённость" to "Lx"
        )
        // At least 1 until the socket count is known; validated again after loading.
        // The state is held in refs shared with the load and save helpers
        // (AutomationMeasurementsInitialLoad, SaveMeasurementsToDeviceThenDismiss).
        val openedSocket = Ref.IntRef().apply { element = focusSocket.coerceAtLeast(1) }
        // Starts at one socket, matching the single AND entry in groupModes, until the load sets
        // the real count.
        val socketCount = Ref.IntRef().apply { element = 1 }
        val measurementsDirty = Ref.BooleanRef()
        val socketSlotsState = mutableListOf<MutableList<SensorTypeSlot>>()
        val groupModes = mutableListOf(SensorCombineMode.AND)
        val rrCache = Ref.ObjectRef<AutomationRRResponse?>()
        val drCache = Ref.ObjectRef<AutomationDrResponse?>()
        val actFlags = Ref.ObjectRef<AutomationActFlags.State?>()
        // Device status for the title: false once a load or save found the device unavailable.
        val deviceAvailable = Ref.BooleanRef().apply { element = true }
        // A ref so the selector listener and the load coroutine can call it. It is assigned
        // further down, once the row helpers exist.
        val rebuildRowsForSocket = Ref.ObjectRef<((Int) -> Unit)?>()

        // The seven widgets of one condition block, returned together with the block so callers
        // can wire them.
        class SocketRowControls(
            val chkActive: CheckBox,
            val btnUp: Button,
            val btnDown: Button,
            val inputThreshold: EditText,
            val btnOn: Button,
            val btnOff: Button,
            val inputHysteresis: EditText
        )

        fun getAutomationType(sensorName: String): AutomationType = when (sensorName) {
            "Освещённость" -> AutomationType.SVET
            "Влажность" -> AutomationType.VLAGA
            "Движение" -> AutomationType.DDVIG
            "Температура" -> AutomationType.TEMP
            else -> AutomationType.TEMP
        }

        // These local shortcuts read the refs at call time, so each call sees the latest socket
        // count, selection and cache.
        fun refreshSelectorBar() = this.refreshSelectorBar(
            selectorBar, rrCache.element, socketSlotsState, socketCount.element, openedSocket.element
        )

        fun updateMeasurementsTitle() = this.updateMeasurementsTitle(
            tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, openedSocket
        )

        // Accent fill when selected, inactive fill otherwise, 20 dp corners, and white text in
        // both states.
        fun applyChipSelected(btn: Button, selected: Boolean) {
            val color = if (selected) ThemeColors.accent(activity) else ThemeColors.controlInactive(activity)
            btn.background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = 20f * activity.resources.displayMetrics.density
            }
            btn.setTextColor(Color.WHITE)
        }

        // Builds one condition card without attaching it. A header row holds the checkbox and the
        // socket label. Below it, three weighted columns (0.90, 1.20, 0.90) hold ВЫШЕ/НИЖЕ, the
        // threshold and hysteresis fields, and ВКЛ/ВЫКЛ.
        fun createSocketBlockTemplate(
            socketNumber: Int,
            sensorName: String,
            sensorUnit: String,
            socketLabelOverride: String? = null
        ): Pair<LinearLayout, SocketRowControls> {
            // isDecimal decides whether the threshold field accepts a sign; unknown names get the
            // temperature triple.
            val (maxValue, stepValue, isDecimal) = when (sensorName) {
                "Температура" -> Triple(100, 50, true)
                "Влажность" -> Triple(100, 50, false)
                "Освещённость" -> Triple(100000, 200, false)
                else -> Triple(100, 50, true)
            }
            val defaultHysteresis = getDefaultHysteresis(sensorName)

            // Sizes scale by density and are truncated; at density 2.0, pv is 7, marginPx 10,
            // padHPx 14, padPx 21 and buttonMinH 64 px. pv never drops below 2.
            val d = activity.resources.displayMetrics.density
            val pv = (3.6f * d).toInt().coerceAtLeast(2)
            val marginPx = (5.4f * d).toInt()
            val padHPx = (7.2f * d).toInt()
            val padPx = (10.8f * d).toInt()
            val buttonMinH = (32 * d).toInt()

            val block = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padPx, padPx, padPx, padPx)
                background = GradientDrawable().apply {
                    setColor(ThemeColors.bg(activity))
                    cornerRadius = 12 * d
                    setStroke(
                        (1 * d).toInt(),
                        ThemeColors.controlInactive(activity)
                    )
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = marginPx }
            }

            val chkActive = CheckBox(activity).apply {
                text = "Подкл."
                setTextColor(ThemeColors.text(activity))
                textSize = 12f
                setPadding(0, 0, marginPx, 0)
            }

            val socketText = TextView(activity).apply {
                // An override wins; otherwise the label comes from the host device's names at
                // zero-based index socketNumber - 1.
                text = socketLabelOverride
                    ?: ChannelLabels.roz(host.currentDevice?.rozNames, socketNumber - 1)
                setPadding(0, pv, 0, padHPx)
                textSize = 14f
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ThemeColors.text(activity))
            }

            val headerRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, pv)
                addView(chkActive)
                addView(socketText)
            }

            val controlsRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val colUpDown = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.90f
                ).also { it.setMarginEnd(marginPx) }
            }

            val btnUp = Button(activity).apply {
                text = "ВЫШЕ"
                setTextColor(Color.WHITE)
                textSize = 11f
                setPadding(marginPx, pv, marginPx, pv)
                minHeight = buttonMinH
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = pv }
            }
            val buttonCorner = 7 * d
            btnUp.background = GradientDrawable().apply {
                cornerRadius = buttonCorner
            }

            val btnDown = Button(activity).apply {
                text = "НИЖЕ"
                setTextColor(Color.WHITE)
                textSize = 11f
                setPadding(marginPx, pv, marginPx, pv)
                minHeight = buttonMinH
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                background = GradientDrawable().apply {
                    cornerRadius = buttonCorner
                }
            }

            colUpDown.addView(btnUp)
            colUpDown.addView(btnDown)

            val colValuesHysteresis = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.20f
                ).also { it.setMarginEnd(marginPx) }
            }

            val tvValuesLabel = TextView(activity).apply {
                text = "Порог"
                setTextColor(ThemeColors.text(activity))
                textSize = 11f
                setPadding(0, 0, 0, pv)
            }

            val inputThreshold = EditText(activity).apply {
                setText("0")
                inputType = if (isDecimal) {
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                } else {
                    InputType.TYPE_CLASS_NUMBER
                }
                // Six characters for light, enough for 100000; five for the other sensors.
                filters = arrayOf(InputFilter.LengthFilter(if (sensorName == "Освещённость") 6 else 5))
                setPadding(padHPx, marginPx, padHPx, marginPx)
                gravity = Gravity.CENTER
                textSize = 16f
                minHeight = buttonMinH
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = padHPx }
                setTextColor(ThemeColors.text(activity))
                setBackgroundResource(R.drawable.box_border_dark)
                // Not focusable but still clickable, so a tap does not start keyboard editing, yet
                // it still reaches any click listener set on the field.
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = true
            }

            val tvHysteresisLabel = TextView(activity).apply {
                text = "Гистерезис"
                setTextColor(ThemeColors.text(activity))
                textSize = 11f
                setPadding(0, pv, 0, 0)
            }

            val inputHysteresis = EditText(activity).apply {
                // Prefilled with the sensor's default hysteresis; a default of 0 is written as
                // "0".
                setText(if (defaultHysteresis > 0) defaultHysteresis.toString() else "0")
                // A sign is allowed for every sensor name except humidity and light.
                inputType = if (sensorName != "Влажность" && sensorName != "Освещённость") {
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                } else {
                    InputType.TYPE_CLASS_NUMBER
                }
                filters = arrayOf(InputFilter.LengthFilter(5))
                setPadding(padHPx, marginPx, padHPx, marginPx)
                gravity = Gravity.CENTER
                textSize = 16f
                minHeight = buttonMinH
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = pv }
                setTextColor(ThemeColors.text(activity))
                setBackgroundResource(R.drawable.box_border_dark)
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = true
            }

            // The hysteresis label is added after its field, so it sits below it, while the
            // threshold label sits above its field.
            colValuesHysteresis.addView(tvValuesLabel)
            colValuesHysteresis.addView(inputThreshold)
            colValuesHysteresis.addView(inputHysteresis)
            colValuesHysteresis.addView(tvHysteresisLabel)

            val colOnOff = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.90f
                )
            }

            val btnOn = Button(activity).apply {
                text = "ВКЛ"
                setTextColor(Color.WHITE)
                textSize = 11f
                setPadding(marginPx, pv, marginPx, pv)
                minHeight = buttonMinH
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = pv }
                background = GradientDrawable().apply {
                    cornerRadius = buttonCorner
                }
            }

            val btnOff = Button(activity).apply {
                text = "ВЫКЛ"
                setTextColor(Color.WHITE)
                textSize = 11f
                setPadding(marginPx, pv, marginPx, pv)
                minHeight = buttonMinH
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                background = GradientDrawable().apply {
                    cornerRadius = 8 * d
                }
            }

            colOnOff.addView(btnOn)
            colOnOff.addView(btnOff)

            controlsRow.addView(colUpDown)
            controlsRow.addView(colValuesHysteresis)
            controlsRow.addView(colOnOff)

            block.addView(headerRow)
            block.addView(controlsRow)

            val controls = SocketRowControls(
                chkActive = chkActive,
                btnUp = btnUp,
                btnDown = btnDown,
                inputThreshold = inputThreshold,
                btnOn = btnOn,
                btnOff = btnOff,
                inputHysteresis = inputHysteresis
            )
            // The block is returned unattached; addSocketRow is what adds it to socketRows.
            return Pair(block, controls)
        }

        // Creates a block and appends it to the end of socketRows.
        fun addSocketRow(
            socketNumber: Int,
            sensorName: String,
            sensorUnit: String,
            socketLabelOverride: String? = null
        ): SocketRowControls {
            val (block, controls) = createSocketBlockTemplate(
                socketNumber,
                sensorName,
                sensorUnit,
                socketLabelOverride
            )
            socketRows.addView(block)
            return controls
        }

        // Drawn once for the initial socket; the rebuild function redraws the title on every
        // socket change.
        updateMeasurementsTitle()
        val socketRowControlsState = mutableListOf<SocketRowControls>()

        // Rebuilds the condition rows for the selected socket (1-based)
        rebuildRowsForSocket.element = rebuild@{ socket ->
            socketRows.removeAllViews()
            // Old rows are cleared, and the selection and title updated, before the slot lookup,
            // so a socket with no loaded slots shows an empty list under the right title.
            openedSocket.element = socket
            updateMeasurementsTitle()
            val socketIndex = socket - 1
            val slots = socketSlotsState.getOrNull(socketIndex) ?: return@rebuild
            // The first callback runs on any row edit. It marks the form dirty and makes the
            // dialog non-cancelable, so back or an outside tap cannot drop the edit. Dirty is
            // never cleared by switching sockets, which is why the exit prompt mentions other
            // sockets. The second callback refreshes the selector indicators.
            SensorConditionsUiHelper.rebuildSocketRows(
                activity,
                socketRows,
                socketIndex,
                slots,
                {
                    measurementsDirty.element = true
                    dialog.setCancelable(false)
                },
                { refreshSelectorBar() }
            )
        }

        // Puts the shell in its loading state before the dialog appears; the loader ends it.
        shell.beginInitialLoad()

        // Shown before the load: a cached load can finish at once and checks that the form is open.
        dialog.show()
        // Loads DR and the act flags, fills the slots and shows the focused socket; the shell's
        // initial load is finished on every path.
        host.hostLifecycleScope.launch {
            // The loader gets the same refs and lists the rest of show() reads, so what it loads
            // appears in place. rebuildRowsForSocket is already set by this point.
            AutomationMeasurementsInitialLoad(
                actFlags, this@AutomationMeasurementsDialogController, device, session, dialog,
                socketCount, socketSlotsState, groupModes, deviceAvailable, drCache, rrCache,
                focusSocket, openedSocket, selectorBar, rebuildRowsForSocket, dialogView, shell,
                tvSocketTitleLine1, tvSocketTitleLine2
            )()
        }

        // Save is disabled and progress shown while writing. The dialog closes only when the
        // device confirms the save, and dirty is cleared first so closing does not prompt again.
        fun performSaveMeasurementsToDeviceThenDismiss() {
            // Save is looked up when the save starts and passed to the saver, which handles the UI
            // lock and the completion.
            val btnSave = dialogView.findViewById<Button>(R.id.btnSave)
            host.hostLifecycleScope.launch {
                SaveMeasurementsToDeviceThenDismiss(
                    this@AutomationMeasurementsDialogController, device, socketCount, socketSlotsState,
                    groupModes, actFlags, drCache, measurementsDirty, deviceAvailable, openedSocket,
                    shell, dialog, tvSocketTitleLine1, tvSocketTitleLine2, btnSave, pbDialog
                ).performSave()
            }
        }

        fun saveMeasurementsToDeviceThenDismiss() {
            // Validation covers every socket, not only the open one. Blocking warnings stop the
            // save outright; if there are none, soft warnings need confirmation. Example: one
            // BLOCK and one WARNING show only the block message, and nothing is written.
            val warnings = SensorRulesValidator.validateAllSockets(socketSlotsState)
            val blocking = warnings.filter { it.severity == SensorWarningSeverity.BLOCK }
            if (blocking.isNotEmpty()) {
                host.showMessageDialog("Нельзя сохранить", blocking.joinToString("\n") { it.message })
                return
            }
            val softWarnings = warnings.filter { it.severity == SensorWarningSeverity.WARNING }
            if (softWarnings.isNotEmpty()) {
                AlertDialog.Builder(activity)
                    .setTitle("Проверьте настройки")
                    .setMessage(softWarnings.joinToString("\n") { it.message } + "\n\nВсё равно сохранить?")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Сохранить") { _, _ -> performSaveMeasurementsToDeviceThenDismiss() }
                    .show()
                return
            }
            // With no warnings at all, the write starts at once.
            performSaveMeasurementsToDeviceThenDismiss()
        }

        // The save choice takes the full validation path, so a blocking warning still stops the
        // save and leaves the dialog open.
        fun showUnsavedChangesPrompt(onDiscard: () -> Unit) {
            UnsavedExitDialogHelper.show(
                activity,
                "Есть несохранённые изменения (в т.ч. в других розетках). Сохранить на устройство?",
                onDiscard
            ) { saveMeasurementsToDeviceThenDismiss() }
        }

        // A clean form closes at once; a dirty one asks first, and discarding dismisses without
        // writing.
        fun exitMeasurementsDialog() {
            if (measurementsDirty.element) {
                showUnsavedChangesPrompt { dialog.dismiss() }
                return
            }
            dialog.dismiss()
        }

        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // Cancels any command wait still in flight before the exit check.
            host.cancelInFlightCommandWait()
            exitMeasurementsDialog()
        }

        // Gives the shared binding the same dirty-checking exit routine, so exits it handles
        // follow the same prompt rule.
        SocketShellDialogBindings.installExclusiveExit(dialog, host) { exitMeasurementsDialog() }

        // Save always goes through validation; the write starts only from there.
        dialogView.findViewById<Button>(R.id.btnSave).setOnClickListener {
            saveMeasurementsToDeviceThenDismiss()
        }
    }
}

/**
 * Copies one sensor kind from AutomationSettings into each socket's slot (0 temperature, 1
 * humidity, 2 light). Each slot's rules are replaced: the first rule is added before the second,
 * each only if configured, so rule 1 stays at index 0, where the save reads it. Sockets without
 * that slot are skipped, and the mode is then synced from the loaded rules.
 */
internal fun loadRulesFromSettings(settings: AutomationSettings, socketCount: Int, socketTypeSlots: List<List<SensorTypeSlot>>, kind: SensorKind) {
    val typeIndex = when(kind){ SensorKind.TEMP->0; SensorKind.HUM->1; SensorKind.LIGHT->2 }
    for (socketIdx in 0 until socketCount) {
        val slot = socketTypeSlots.getOrNull(socketIdx)?.getOrNull(typeIndex) ?: continue
        slot.rules.clear()
        val rule1 = sensorRuleFromSettings(settings, socketIdx, false, kind)
        if (rule1.isConfigured()) slot.rules.add(rule1)
        val rule2 = sensorRuleFromSettings(settings, socketIdx, true,  kind)
        if (rule2.isConfigured()) slot.rules.add(rule2)
        slot.syncModeFromLoadedRules()
    }
}

/**
 * Builds one rule from the first or second set of arrays. A missing entry for the socket gives 0,
 * except hysteresis, which gets defaultHysteresis(kind). Light values are clamped to 0..100000 and
 * snapped to the threshold scale. Hysteresis is clamped to the maximum for the already-snapped
 * value, and for light it is also snapped to its own scale. Example: a negative stored hysteresis
 * becomes 0.
 */
private fun sensorRuleFromSettings(settings: AutomationSettings, sockIdx: Int, rule2: Boolean, kind: SensorKind): SensorRule {
    var value   = (if (!rule2) settings.value   else settings.value2).getOrElse(sockIdx) { 0 }
    if (kind == SensorKind.LIGHT) value = SensorValuePickers.snapToScale(value.coerceIn(0, 100_000), SensorValuePickers.lightThresholdScale())
    val hystRaw = (if (!rule2) settings.gister else settings.gister2).getOrElse(sockIdx) { defaultHysteresis(kind) }
    val hystMax = SensorValuePickers.maxHysteresisFor(kind, value)
    val gister  = if (kind == SensorKind.LIGHT) SensorValuePickers.snapToScale(hystRaw.coerceIn(0, hystMax), SensorValuePickers.lightHysteresisScale(hystMax)) else hystRaw.coerceIn(0, hystMax)
    return SensorRule(
        uslovie = (if (!rule2) settings.uslovie else settings.uslovie2).getOrElse(sockIdx) { 0 },
        value   = value,
        action  = (if (!rule2) settings.action  else settings.action2).getOrElse(sockIdx) { 0 },
        gister  = gister,
    )
}
