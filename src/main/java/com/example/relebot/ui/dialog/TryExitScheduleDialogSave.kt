/*
 * Called on leaving the schedule dialog, this suspends while every edited socket's schedule, event
 * and action data is written to the device in one call, then branches on its boolean result.
 * Success refreshes the main-screen schedule indicators from rozRaspLocal, logs, and closes the
 * dialog. Failure marks the device unavailable in the shared ref, redraws the title and reports
 * the error, but leaves the dialog open so the local edits stay in place.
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
 * Сохранение при закрытии окна расписания: сохраняет все изменённые розетки ([saveAllDirtySockets]).
 * Индикатор [pbSchedule] скрывается в любом случае.
 */
internal suspend fun ScheduleDialogController.tryExitScheduleDialogSave(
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
    rozRaspOriginal: List<Int>,
    rozEvtOriginal: List<Int>,
    actPodS: MutableList<Int>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    actMsgS: MutableList<Int>,
    actSirS: MutableList<Int>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    currentSocket: Ref.IntRef
) {
    try {
        val saved = saveAllDirtySockets(
            device, perSocket, originalData, flagsSnapshot, flagsBaseline,
            rozRaspLocal, rozEvtLocal, rozRaspOriginal, rozEvtOriginal,
            actPodS, actBaseline, actMsgS, actSirS
        )
        if (saved) {
            notifyMainScheduleIndicators(device, rozRaspLocal)
            host.addLogMessage("Расписание: сохранены все изменённые розетки")
            dialog.dismiss()
        } else {
            // The flag is set before updateScheduleTitle so that the redrawn title shows the
            // unavailable state; the caller shares this ref.
            deviceAvailable.element = false
            updateScheduleTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
            host.addLogMessage("Устройство недоступно — сохранить не удалось")
            host.showDeviceSaveFailed(device)
        }
    } finally {
        // Exceptions from saving are not caught here; they reach the caller after the bar is
        // hidden.
        pbSchedule.visibility = View.GONE
    }
}
