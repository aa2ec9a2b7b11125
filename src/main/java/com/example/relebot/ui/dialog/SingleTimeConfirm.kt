/*
 * Finishes a single-time launch save once the launch write has returned. If that write failed, or
 * the automation flags write that follows fails, it marks the device unavailable, refreshes the
 * two-line title, logs and reports the failure, and returns with the dialog still open. Only when
 * both succeed does it commit odnRaspLocal into the shared odnRaspArray, refresh the host
 * indicators, rebuild rows for the current socket, toast, log the start and end times and dismiss.
 * The Ref parameters hold state shared with the dialog, so writes here are visible to its other
 * handlers.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import kotlin.jvm.internal.Ref

/**
 * По результату сохранения однократного запуска сохраняет флаги автоматизации, обновляет строки и закрывает диалог.
 */
internal suspend fun confirmSingleTimeSave(
    ok: Boolean,
    deviceAvailable: Ref.BooleanRef,
    controller: SingleTimeDialogController,
    device: Device,
    odnRaspArray: Ref.ObjectRef<List<Int>>,
    odnRaspLocal: List<Int>,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
    currentSocket: Ref.IntRef,
    socketStartTime: String,
    socketEndTime: String,
    dialog: AlertDialog,
    flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
    flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    odnEvtLocal: List<Int>,
    odnRaspOriginal: List<Int>,
    odnEvtOriginal: List<Int>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    odnSirLocal: List<Int>,
    odnSirOriginal: List<Int>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView
) {
    // ok is the outcome of the launch write, and on false nothing more is sent to the device.
    if (!ok) {
        // Set before updateSingleTimeTitle, which is passed this flag.
        deviceAvailable.element = false
        SingleTimeDialogController.updateSingleTimeTitle(
            controller,
            tvSocketTitleLine1,
            tvSocketTitleLine2,
            device,
            deviceAvailable,
            currentSocket,
        )
        controller.host.addLogMessage(
            "Устройство недоступно — сохранить не удалось",
        )
        controller.host.showDeviceSaveFailed(device)
        return
    }
    // Attempted only after the launch write succeeded, and given both the local and original odn
    // lists plus the stored baselines.
    val flagsOk = SingleTimeDialogController.saveOdnRaspFlagsIfChanged(
        flagsSnapshot = flagsSnapshot,
        flagsBaseline = flagsBaseline,
        controller = controller,
        device = device,
        odnRaspLocal = odnRaspLocal,
        odnEvtLocal = odnEvtLocal,
        odnRaspOriginal = odnRaspOriginal,
        odnEvtOriginal = odnEvtOriginal,
        actBaseline = actBaseline,
        odnRaspArray = odnRaspArray,
        odnSirLocal = odnSirLocal,
        odnSirOriginal = odnSirOriginal,
    )
    if (!flagsOk) {
        deviceAvailable.element = false
        SingleTimeDialogController.updateSingleTimeTitle(
            controller,
            tvSocketTitleLine1,
            tvSocketTitleLine2,
            device,
            deviceAvailable,
            currentSocket,
        )
        controller.host.addLogMessage(
            "Устройство недоступно — флаг автоматизации не сохранён",
        )
        controller.host.showDeviceSaveFailed(device)
        return
    }
    // The shared list is replaced only after both writes succeed, so a failed save keeps the
    // previously committed values.
    odnRaspArray.element = odnRaspLocal.toList()
    controller.host.updateAutomationIndicators(
        device,
        odnRasp = odnRaspLocal.toList(),
    )
    // Unlike saveSingleTimeSchedule, a null row rebuilder throws here, before the toast, the log
    // line and the dismiss.
    val rebuildRows = rebuildRowsRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property rebuildRowsRef has not been initialized")
    rebuildRows.invoke(currentSocket.element)
    Toast.makeText(
        controller.activity,
        "Однократный запуск сохранен",
        Toast.LENGTH_SHORT,
    ).show()
    controller.host.addLogMessage(
        "Однократный запуск: сохранено для розетки № ${currentSocket.element}" +
            " (начало: $socketStartTime, окончание: $socketEndTime)",
    )
    // Dismissed last, so a throw above leaves the dialog open.
    dialog.dismiss()
}
