/*
 * Passes all of the dialog's schedule and flag state to the controller's saveAllDirtySockets in
 * one call and branches on its single boolean result. On success it pushes the local schedule list
 * to the main screen indicators, logs and closes the dialog. On failure it clears the shared
 * availability flag, redraws the title from it and reports the error.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.jvm.internal.Ref

/**
 * Сохранение всех изменённых розеток. Индикатор прогресса скрывается в любом случае.
 */
@Suppress("LongParameterList")
internal suspend fun runScheduleSave(
    controller: ScheduleDialogController,
    dialog: AlertDialog,
    deviceAvailable: Ref.BooleanRef,
    device: Device,
    pbSchedule: LinearProgressIndicator,
    perSocket: Map<Int, MutableList<Triple<String, String, Int>>>,
    originalData: Map<Int, List<Triple<String, String, Int>>>,
    flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
    flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    rozRaspLocal: MutableList<Int>,
    rozEvtLocal: MutableList<Int>,
    rozRaspOriginal: MutableList<Int>,
    rozEvtOriginal: MutableList<Int>,
    actPodS: MutableList<Int>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    actMsgS: MutableList<Int>,
    actSirS: MutableList<Int>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    currentSocket: Ref.IntRef,
) {
    try {
        val allOk = controller.saveAllDirtySockets(
            device, perSocket, originalData, flagsSnapshot, flagsBaseline,
            rozRaspLocal, rozEvtLocal, rozRaspOriginal, rozEvtOriginal,
            actPodS, actBaseline, actMsgS, actSirS,
        )
        // Saving is all-or-nothing here: a false result leaves the dialog open, and this function
        // does not touch the edited lists.
        if (allOk) {
            controller.notifyMainScheduleIndicators(device, rozRaspLocal)
            controller.host.addLogMessage("Расписание: сохранены все изменённые розетки")
            dialog.dismiss()
        } else {
            // This is set before updateScheduleTitle, which gets this same Ref, so the redrawn
            // title treats the device as unavailable.
            deviceAvailable.element = false
            controller.updateScheduleTitle(
                tvSocketTitleLine1, tvSocketTitleLine2, device,
                deviceAvailable, currentSocket,
            )
            controller.host.addLogMessage(
                "Устройство недоступно — сохранить не удалось",
            )
            controller.host.showDeviceSaveFailed(device)
        }
    } finally {
        // This also runs when saving throws or the coroutine is cancelled, and the exception still
        // reaches the caller.
        pbSchedule.visibility = View.GONE
    }
}
