/*
 * Saves the single-time schedule for the current socket. It resolves that socket's start time, end
 * time and days mask, converts the times to device values, and sends them through the controller's
 * host. It then confirms the result on the main thread, and any exception along the way is
 * reported on the main thread instead. Save progress is shown first, and the schedule progress bar
 * is hidden in the finally block whether the save succeeded, failed or threw.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.domain.util.TimeUtils
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.Calendar

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSingleTime(
    shell: SocketDialogShell,
    currentSocket: Ref.IntRef,
    controller: SingleTimeDialogController,
    device: Device,
    pbSchedule: LinearProgressIndicator,
    singleTimeStartPerSocket: Map<Int, String>,
    defaultStartTime: String,
    singleTimeEndPerSocket: Map<Int, String>,
    defaultEndTime: String,
    singleTimeDaysMaskPerSocket: Map<Int, Int>,
    deviceAvailable: Ref.BooleanRef,
    odnRaspArray: Ref.ObjectRef<List<Int>>,
    odnRaspLocal: List<Int>,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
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
    tvSocketTitleLine2: TextView,
) {
    shell.showSaveProgress()
    try {
        try {
            // Times are looked up for the socket held in currentSocket at this moment, with the
            // passed-in defaults given to the lookup.
            val startTime = SingleTimeDialogController.getStartTimeForSocket(
                singleTimeStartPerSocket,
                defaultStartTime,
                currentSocket.element
            )
            val endTime = SingleTimeDialogController.getEndTimeForSocket(
                singleTimeEndPerSocket,
                defaultEndTime,
                currentSocket.element
            )

            val startTimeValue = TimeUtils.timeToDeviceInt(startTime)
            val endTimeValue = TimeUtils.timeToDeviceInt(endTime)

            val curDaysMask = SingleTimeDialogController.getDaysMaskForSocket(
                singleTimeDaysMaskPerSocket,
                currentSocket.element
            )
            // Bit for today, with Monday as bit 0 and Sunday as bit 6
            val defaultDaysMask = 1 shl ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7)
            // A zero mask falls back to today's bit: DAY_OF_WEEK is 1 for Sunday, so (1+5)%7 = 6
            // gives mask 64, and Monday is 2, so (2+5)%7 = 0 gives mask 1.
            val daysMaskValue = if (curDaysMask == 0) defaultDaysMask else curDaysMask

            // The send result ok is handed unchanged to confirmSingleTimeSave together with the
            // resolved start and end strings.
            val ok = controller.host.sendSingleTimeRw(
                device,
                currentSocket.element,
                startTimeValue,
                endTimeValue,
                daysMaskValue
            )

            // The confirmation receives the dialog and title views, so it runs on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                confirmSingleTimeSave(
                    ok,
                    deviceAvailable,
                    controller,
                    device,
                    odnRaspArray,
                    odnRaspLocal,
                    rebuildRowsRef,
                    currentSocket,
                    startTime,
                    endTime,
                    dialog,
                    flagsSnapshot,
                    flagsBaseline,
                    odnEvtLocal,
                    odnRaspOriginal,
                    odnEvtOriginal,
                    actBaseline,
                    odnSirLocal,
                    odnSirOriginal,
                    tvSocketTitleLine1,
                    tvSocketTitleLine2
                )
            }
        } catch (e: Exception) {
            // Errors from the lookup, the conversion or the send skip confirmation and are shown
            // through the controller on the main thread.
            withContext(Dispatchers.Main) {
                showSingleTimeSaveError(controller, e)
            }
        }
    } finally {
        // This runs even if the error display itself throws, so the progress bar is hidden on
        // every path.
        pbSchedule.visibility = View.GONE
    }
}
