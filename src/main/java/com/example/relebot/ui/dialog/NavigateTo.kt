/*
 * Saves the automation dialog's socket and contact settings to the device, then patches the act
 * and siren flags and opens the child screen given by nav, but only if the save succeeded. The Ref
 * holders let this call read and update baselines and navigation state that the controller shares
 * with its other calls.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.jvm.internal.Ref

internal suspend fun AutomationEventsDialogController.navigateTo(
    device: Device,
    socketControls: List<AutomationSocketControls>,
    flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline>,
    pbAutomation: LinearProgressIndicator?,
    contactChannels: List<ContactChannelUi>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State>,
    contactSirBoxes: List<List<CheckBox>>,
    currentSocket: Ref.IntRef,
    motionSettingsOpened: Ref.BooleanRef,
    pendingAfterDismiss: Ref.ObjectRef<(() -> Unit)?>,
    dialog: AlertDialog,
    nav: AutomationEventsDialogController.EffectNav
) {
    try {
        // Contact data is collected from the current UI state before the write, so it reflects
        // what the user has edited.
        val contactsWrite = AutomationEventsFlagsHelper.collectContactsWrite(socketControls, contactChannels)
        val saved = host.sendAutomationRW(device, socketControls, flagsBaseline.element, contactsWrite)
        // On a failed write the user is notified and the function returns before the act patch and
        // launchChild, so no navigation happens.
        if (!saved) {
            host.addLogMessage("Сохранить не удалось — переход отменён")
            host.showDeviceSaveFailed(device)
            return
        }
        // The returned state replaces actBaseline, so later calls start from what this patch
        // produced.
        actBaseline.element = AutomationEventsFlagsHelper.sendActSirPatch(host, device, actBaseline.element, socketControls, contactSirBoxes)
        launchChild(currentSocket, motionSettingsOpened, pendingAfterDismiss, dialog, nav)
    } finally {
        // Runs on every exit, including the early return and any thrown exception, so the progress
        // bar is always hidden; a null indicator is skipped.
        pbAutomation?.visibility = View.GONE
    }
}
