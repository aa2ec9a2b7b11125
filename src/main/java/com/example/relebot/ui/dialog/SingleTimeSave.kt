/*
 * Writes a single-time launch for savedSocket with its three trailing arguments all zero, then
 * handles the result on the main thread. A failed launch write or flags write marks the device
 * unavailable, refreshes the title, logs and reports the failure. Success commits odnRaspLocal,
 * refreshes the indicators, rebuilds rows and shows a toast, but unlike confirmSingleTimeSave it
 * does not dismiss the dialog. Exceptions from any step go to showSingleTimeSaveError on the main
 * thread, and pbSchedule is hidden whatever the outcome.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Отправляет для розетки savedSocket нулевой однократный запуск и обрабатывает результат в главном потоке. */
internal suspend fun saveSingleTimeSchedule(
    shell: SocketDialogShell,
    controller: SingleTimeDialogController,
    device: Device,
    savedSocket: Int,
    pbSchedule: LinearProgressIndicator,
    odnRaspArray: Ref.ObjectRef<List<Int>>,
    odnRaspLocal: List<Int>,
    odnEvtLocal: List<Int>,
    singleDraftShownForSocket: Set<Int>,
    deviceAvailable: Ref.BooleanRef,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
    flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
    flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    odnRaspOriginal: List<Int>,
    odnEvtOriginal: List<Int>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    odnSirLocal: List<Int>,
    odnSirOriginal: List<Int>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    currentSocket: Ref.IntRef,
    flagsBar: DialogConnectNotifyBar.Controls,
    onConnectChecked: (Boolean) -> Unit,
    onNotifyChecked: (Boolean) -> Unit,
    onSirenChecked: (Boolean) -> Unit,
) {
    // Progress is shown before the device call, and the finally block hides pbSchedule however the
    // call ends.
    shell.showSaveProgress()
    try {
        // Runs on the caller's dispatcher, and only the result handling below switches to Main.
        val connectRw = controller.host.sendSingleTimeRw(device, savedSocket, 0, 0, 0)
        withContext(Dispatchers.Main) {
                if (!connectRw) {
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
                    // Leaves only the withContext block, so the finally clause still hides the
                    // progress bar.
                    return@withContext
                }
                // Attempted only after the launch write succeeded, so a flags failure can leave
                // the launch written while the title shows the device unavailable.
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
                    // This message differs from the one confirmSingleTimeSave logs for the same
                    // flags failure.
                    controller.host.addLogMessage(
                        "Устройство недоступно — комбо не сохранено",
                    )
                    controller.host.showDeviceSaveFailed(device)
                    return@withContext
                }
                // The shared list is replaced only after both writes succeed.
                odnRaspArray.element = odnRaspLocal.toList()
                controller.host.updateAutomationIndicators(
                    device,
                    odnRasp = odnRaspLocal.toList(),
                )
                // A null rebuilder is skipped here instead of throwing, so the toast still
                // appears.
                rebuildRowsRef.element?.invoke(currentSocket.element)
                Toast.makeText(
                    controller.activity,
                    "Одноразовый запуск сохранен",
                    Toast.LENGTH_SHORT,
                ).show()
        }
    } catch (e: Exception) {
        // Catching Exception also covers anything thrown inside the Main block, such as from the
        // flags save.
        withContext(Dispatchers.Main) { showSingleTimeSaveError(controller, e) }
    } finally {
        pbSchedule.visibility = View.GONE
    }
}
