/*
 * Writes every socket's sensor settings to the device in one call. performSave locks the UI on
 * Main, then builds per-socket 0/1 enable and event lists, one SensorChannelWrite per sensor kind
 * and the combine modes. It sends them with the cached DR baseline through sendAutomationDWAll. It
 * then returns to Main and passes the result, the enable lists and the shared refs and views to
 * the controller's saveMeasurementsAndDismiss.
 */
package com.example.relebot.ui.dialog

import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.SensorCombineMode
import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.service.SensorChannelWrite
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds references, not copies, of the dialog's shared state, so performSave reads whatever edits
 * exist when it runs.
 */
internal class SaveMeasurementsToDeviceThenDismiss(
    private val controller: AutomationMeasurementsDialogController,
    private val device: Device,
    private val socketCount: Ref.IntRef,
    private val socketTypeSlots: List<List<SensorTypeSlot>>,
    private val sensorCombineModes: List<SensorCombineMode>,
    private val actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    private val baselineDr: Ref.ObjectRef<AutomationDrResponse?>,
    private val measurementsDataDirty: Ref.BooleanRef,
    private val deviceAvailable: Ref.BooleanRef,
    private val currentSocket: Ref.IntRef,
    private val shell: SocketDialogShell,
    private val dialog: AlertDialog,
    private val tvSocketTitleLine1: TextView,
    private val tvSocketTitleLine2: TextView,
    private val btnSave: Button,
    private val pbMeasurements: LinearProgressIndicator,
) {
    suspend fun performSave() {
        // Collects both rules of one sensor kind for every socket; missing rules fall back to defaults.
        fun buildChannelWrite(socketCount: Ref.IntRef, socketTypeSlots: List<List<SensorTypeSlot>>, kind: SensorKind): SensorChannelWrite {
            val uslovie = mutableListOf<Int>()
            val value = mutableListOf<Int>()
            val action = mutableListOf<Int>()
            val gister = mutableListOf<Int>()
            val uslovie2 = mutableListOf<Int>()
            val value2 = mutableListOf<Int>()
            val action2 = mutableListOf<Int>()
            val gister2 = mutableListOf<Int>()
            // The slot order is fixed as 0 temperature, 1 humidity, 2 light, matching
            // loadRulesFromSettings.
            val typeIndex = when (kind) { SensorKind.TEMP -> 0; SensorKind.HUM -> 1; SensorKind.LIGHT -> 2 }
            for (socketIdx in 0 until socketCount.element) {
                // Each socket adds one entry to all eight lists, so every list has exactly
                // socketCount entries; a socket without slots or rules writes a default
                // SensorRule().
                val rules = socketTypeSlots.getOrNull(socketIdx)?.getOrNull(typeIndex)?.rules ?: emptyList()
                val rule1 = rules.getOrNull(0) ?: SensorRule()
                val rule2 = rules.getOrNull(1) ?: SensorRule()
                uslovie.add(rule1.uslovie)
                // Light thresholds are clamped to 0..100000 and snapped the same way as on load.
                // The hysteresis is then clamped against the snapped value, so a gister above
                // SensorValuePickers.maxHysteresisFor is written as that maximum, and a negative
                // one as 0.
                val value1 = if (kind == SensorKind.LIGHT) SensorValuePickers.snapToScale(rule1.value.coerceIn(0, 100_000), SensorValuePickers.lightThresholdScale()) else rule1.value
                value.add(value1)
                action.add(rule1.action)
                gister.add(rule1.gister.coerceIn(0, SensorValuePickers.maxHysteresisFor(kind, value1)))
                uslovie2.add(rule2.uslovie)
                val value2Snapped = if (kind == SensorKind.LIGHT) SensorValuePickers.snapToScale(rule2.value.coerceIn(0, 100_000), SensorValuePickers.lightThresholdScale()) else rule2.value
                value2.add(value2Snapped)
                action2.add(rule2.action)
                gister2.add(rule2.gister.coerceIn(0, SensorValuePickers.maxHysteresisFor(kind, value2Snapped)))
            }
            return SensorChannelWrite(uslovie, value, action, gister, uslovie2, value2, action2, gister2)
        }

        withContext(Dispatchers.Main) { disableSaveAndShowProgress(btnSave, shell) }
        // 1 only when the slot exists and its flag is true. Example: socketCount 2 with
        // temperature enabled only on socket 2 gives automationTemp [0, 1]. The event lists below
        // follow the same rule using eventEnabled.
        val automationTemp = (0 until socketCount.element).map { socketIdx ->
            if (socketTypeSlots.getOrNull(socketIdx)?.getOrNull(0)?.automationEnabled == true) 1 else 0
        }
        val automationHum = (0 until socketCount.element).map { socketIdx ->
            if (socketTypeSlots.getOrNull(socketIdx)?.getOrNull(1)?.automationEnabled == true) 1 else 0
        }
        val automationLight = (0 until socketCount.element).map { socketIdx ->
            if (socketTypeSlots.getOrNull(socketIdx)?.getOrNull(2)?.automationEnabled == true) 1 else 0
        }
        val eventTemp = (0 until socketCount.element).map { socketIdx ->
            if (socketTypeSlots.getOrNull(socketIdx)?.getOrNull(0)?.eventEnabled == true) 1 else 0
        }
        val eventHum = (0 until socketCount.element).map { socketIdx ->
            if (socketTypeSlots.getOrNull(socketIdx)?.getOrNull(1)?.eventEnabled == true) 1 else 0
        }
        val eventLight = (0 until socketCount.element).map { socketIdx ->
            if (socketTypeSlots.getOrNull(socketIdx)?.getOrNull(2)?.eventEnabled == true) 1 else 0
        }
        // One combine value per socket; sockets beyond the groupModes list are sent with AND's
        // wire value.
        val combineAll = (0 until socketCount.element).map { socketIdx -> (sensorCombineModes.getOrElse(socketIdx) { SensorCombineMode.AND }).wire }
        // baseline is the DR snapshot cached by the load, passed as is, so it is null if none was
        // stored.
        val ok = controller.host.sendAutomationDWAll(
            device = device,
            tempEn = automationTemp,
            vlagaEn = automationHum,
            svetEn = automationLight,
            temp = buildChannelWrite(socketCount, socketTypeSlots, SensorKind.TEMP),
            vlaga = buildChannelWrite(socketCount, socketTypeSlots, SensorKind.HUM),
            svet = buildChannelWrite(socketCount, socketTypeSlots, SensorKind.LIGHT),
            sensorCombine = combineAll,
            baseline = baselineDr.element,
            tempEvt = eventTemp,
            vlagaEvt = eventHum,
            svetEvt = eventLight,
        )
        // Runs whether ok is true or false; the progress bar, Save button and dialog go along, so
        // any restore or dismiss happens in the controller.
        withContext(Dispatchers.Main) {
            controller.saveMeasurementsAndDismiss(
                pbMeasurements = pbMeasurements,
                btnSave = btnSave,
                ok = ok,
                actBaseline = actBaseline,
                device = device,
                tempEn = automationTemp,
                vlagaEn = automationHum,
                svetEn = automationLight,
                measurementsDataDirty = measurementsDataDirty,
                dialog = dialog,
                deviceAvailable = deviceAvailable,
                socketTypeSlots = socketTypeSlots,
                tvSocketTitleLine1 = tvSocketTitleLine1,
                tvSocketTitleLine2 = tvSocketTitleLine2,
                currentSocket = currentSocket,
            )
        }
    }
}
