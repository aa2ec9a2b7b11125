/*
 * Completes a sensor-conditions save once the device write result is known. On failure it marks
 * the device unavailable and reports. On success it rebuilds siren rows 3..5 from the sensor
 * slots, sends only the changes against the baseline, stores the merged state as the new baseline
 * and closes the dialog.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.protocol.AutomationActFlags
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.jvm.internal.Ref

/** Сохраняет флаги сирены в act, обновляет индикаторы автоматизации и закрывает диалог. */
internal suspend fun AutomationMeasurementsDialogController.saveMeasurementsAndDismiss(
    pbMeasurements: LinearProgressIndicator,
    btnSave: Button,
    ok: Boolean,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    device: Device,
    tempEn: List<Int>,
    vlagaEn: List<Int>,
    svetEn: List<Int>,
    measurementsDataDirty: Ref.BooleanRef,
    dialog: AlertDialog,
    deviceAvailable: Ref.BooleanRef,
    socketTypeSlots: List<List<SensorTypeSlot>>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    currentSocket: Ref.IntRef,
) {
    pbMeasurements.visibility = View.GONE
    btnSave.isEnabled = true
    // On failure the dialog stays open and the dirty flag stays set, so the edits survive for a
    // retry.
    if (!ok) {
        deviceAvailable.element = false
        updateMeasurementsTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
        host.addLogMessage("Устройство недоступно — сохранить не удалось")
        host.showDeviceSaveFailed(device)
        return
    }

    // Without a baseline, a default State serves as the base, so the patch is computed against
    // defaults.
    val capturedActBase = actBaseline.element ?: AutomationActFlags.State()
    val mergedAct = AutomationActFlags.State(
        pod = capturedActBase.pod,
        msg = capturedActBase.msg,
        // Строки 3..5 берутся из слотов датчиков, остальные сохраняются как были
        sir = capturedActBase.sir.toMutableList().apply {
            set(3, sirSlotRow(socketTypeSlots, capturedActBase, 3, 0))
            set(4, sirSlotRow(socketTypeSlots, capturedActBase, 4, 1))
            set(5, sirSlotRow(socketTypeSlots, capturedActBase, 5, 2))
        },
        podC = capturedActBase.podC,
        msgC = capturedActBase.msgC,
        sirC = capturedActBase.sirC,
    )
    val actPatch = AutomationActFlags.buildPatch(mergedAct, capturedActBase)
    // An empty patch means nothing changed, so nothing is sent.
    if (actPatch.length() > 0) {
        host.sendAutomationActPatch(device, actPatch)
    }

    // The baseline is set only after sending, so the next save compares against what was just
    // written.
    actBaseline.element = mergedAct
    host.updateAutomationIndicators(device, gradusEn = tempEn, vlagaEn = vlagaEn, svetEn = svetEn)
    host.addLogMessage("Условия по датчикам сохранены")
    Toast.makeText(activity, "Условия по датчикам сохранены", Toast.LENGTH_SHORT).show()
    // The dirty flag is cleared only on success, after the patch and the indicators are handled.
    measurementsDataDirty.element = false
    dialog.dismiss()
}

/**
 * Builds one five-sensor siren row. Sensor i takes 1 or 0 from sirenEnabled in its tab's slot;
 * otherwise it keeps act.sir[row][i], and otherwise 0. For example, with only two sensor tabs,
 * sensors 2..4 keep their old values.
 */
private fun sirSlotRow(
    socketTypeSlots: List<List<SensorTypeSlot>>,
    act: AutomationActFlags.State,
    row: Int,
    slot: Int,
): MutableList<Int> {
    return (0 until 5).map { sensorIndex ->
        val fromTab = socketTypeSlots.getOrNull(sensorIndex)?.getOrNull(slot)
        when {
            fromTab != null -> if (fromTab.sirenEnabled) 1 else 0
            else -> {
                val legacy = act.sir.getOrNull(row)
                if (legacy != null && sensorIndex in legacy.indices) legacy[sensorIndex] else 0
            }
        }
    }.toMutableList()
}
