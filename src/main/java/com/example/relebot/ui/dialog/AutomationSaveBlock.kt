/*
 * Extension on the events-dialog controller that saves automation settings taken from the dialog's
 * checkboxes. It builds a contacts write from the socket controls and contact channels, then sends
 * it against the flags baseline. UI is touched only while the events dialog session is still alive
 * and the dialog is showing. The Ref parameters are state shared with the caller: actBaseline is
 * replaced after a successful save, and deviceAvailable is cleared after a failed one.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.internal.Ref

// Writes the automation settings; on success refreshes the indicators, otherwise marks the device unavailable.
// The progress bar is hidden in every case.
internal suspend fun AutomationEventsDialogController.automationSaveBlock(socketControls: List<AutomationSocketControls>, controller: AutomationEventsDialogController, device: Device, flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline>, session: Long, dialog: AlertDialog, deviceAvailable: Ref.BooleanRef, pbAutomation: LinearProgressIndicator?, contactChannels: List<ContactChannelUi>, actBaseline: Ref.ObjectRef<AutomationActFlags.State>, contactSirBoxes: List<List<CheckBox>>, tvAutomationTitleLine1: TextView, tvAutomationTitleLine2: TextView, currentSocket: Ref.IntRef) {
    try {
        val write = AutomationEventsFlagsHelper.collectContactsWrite(socketControls, contactChannels)
        val saved: Boolean = controller.host.sendAutomationRW(device, socketControls, flagsBaseline.element, write)
        // If the session changed or the dialog closed during the suspending send, neither the
        // success nor the failure result is applied.
        if (DialogSessionGate.isAlive(DialogSessionGate.Kind.EVENTS, session) && dialog.isShowing) {
            if (saved) {
                // The act/siren patch is sent only after the main write succeeded, and the state
                // it returns becomes the baseline for later patches.
                actBaseline.element = AutomationEventsFlagsHelper.sendActSirPatch(controller.host, device, actBaseline.element, socketControls, contactSirBoxes)
                // Each list has one entry per socket control, 1 if checked and 0 otherwise; three
                // sockets with only the second checked give [0, 1, 0].
                val listSchedule = socketControls.map { if (it.cbSchedule.isChecked) 1 else 0 }
                val listTemp = socketControls.map { if (it.cbTemp.isChecked) 1 else 0 }
                val listHum = socketControls.map { if (it.cbHum.isChecked) 1 else 0 }
                val listLight = socketControls.map { if (it.cbLight.isChecked) 1 else 0 }
                val listOnce = socketControls.map { if (it.cbOnce.isChecked) 1 else 0 }
                controller.host.updateAutomationIndicators(device, listSchedule, listTemp, listHum, listLight, listOnce, write.en)
                controller.host.addLogMessage("Настройки автоматики успешно сохранены")
                dialog.dismiss()
            } else {
                deviceAvailable.element = false
                // The title is redrawn with the cleared availability flag for the socket currently
                // shown.
                controller.updateTitle(tvAutomationTitleLine1, tvAutomationTitleLine2, device, deviceAvailable.element, currentSocket.element)
                controller.host.addLogMessage("Устройство недоступно — сохранить не удалось")
                controller.host.showDeviceSaveFailed(device)
            }
        }
    } finally {
        // Running this in finally hides the bar even when the send throws or the coroutine is
        // cancelled.
        pbAutomation?.visibility = View.GONE
    }
}
