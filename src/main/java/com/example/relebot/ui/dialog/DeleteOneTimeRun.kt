/*
 * Clears the single-time run of one socket (numbered from 1), saves the flags and refreshes the
 * dialog; ok tells whether the device answered. If ok is true, the socket's entry is zeroed in the
 * odn_rasp array copy and in the local rasp and event lists, its draft mark is dropped, and a save
 * is tried. A successful save updates the host indicators, the flags bar and the rows. A failed
 * save, or ok being false, marks the device unavailable, retitles the dialog and reports the
 * failure. State is shared with the dialog through the Ref holders and mutable lists passed in.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import android.widget.Toast

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch

import kotlin.jvm.internal.Ref

/** Удаление однократного запуска для розетки [savedSocket]: флаги odn_rasp/odn_evt обнуляются, сохраняются на устройстве, после чего обновляется диалог. */
internal suspend fun deleteOneTimeRun(
    ok: Boolean,
    savedSocket: Int,
    controller: SingleTimeDialogController,
    device: Device,
    deviceAvailable: Ref.BooleanRef,
    currentSocket: Ref.IntRef,
    odnRaspOriginal: List<Int>,
    odnEvtOriginal: List<Int>,
    odnSirOriginal: List<Int>,
    odnRaspLocal: MutableList<Int>,
    odnEvtLocal: MutableList<Int>,
    odnSirLocal: List<Int>,
    actBaselineRef: Ref.ObjectRef<AutomationActFlags.State?>,
    odnRaspArrayRef: Ref.ObjectRef<List<Int>>,
    flagsSnapshotRef: Ref.ObjectRef<AutomationRRResponse?>,
    flagsBaselineRef: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    singleDraftShownForSocket: MutableSet<Int>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    flagsBar: DialogConnectNotifyBar.Controls,
    onConnectChecked: (Boolean) -> Unit,
    onNotifyChecked: (Boolean) -> Unit,
    onSirenChecked: (Boolean) -> Unit,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
) {
    if (ok) {
        val newOdnRasp = odnRaspArrayRef.element?.toMutableList() ?: mutableListOf()
        // The array copy is padded with zeros up to the socket number. For example, socket 3 with
        // [1] becomes [1,0,0], and then index 2 is cleared.
        while (newOdnRasp.size < savedSocket) newOdnRasp.add(0)
        if (savedSocket > 0 && savedSocket <= newOdnRasp.size) {
            newOdnRasp[savedSocket - 1] = 0
        }
        // The local lists are not padded, so a socket beyond their length is skipped here without
        // error.
        if (savedSocket - 1 in odnRaspLocal.indices) odnRaspLocal[savedSocket - 1] = 0
        if (savedSocket - 1 in odnEvtLocal.indices) odnEvtLocal[savedSocket - 1] = 0
        odnRaspArrayRef.element = newOdnRasp
        singleDraftShownForSocket.remove(savedSocket)
        // Both local lists and their originals, plus the snapshot and baseline refs, go to the
        // save, and its Boolean result picks the branch.
        val savedDelete = SingleTimeDialogController.saveOdnRaspFlagsIfChanged(
            flagsSnapshotRef, flagsBaselineRef,
            controller, device, odnRaspLocal, odnEvtLocal,
            odnRaspOriginal, odnEvtOriginal,
            actBaselineRef, odnRaspArrayRef,
            odnSirLocal, odnSirOriginal
        )
        if (savedDelete) {
            // The host gets a copy of odnRaspLocal, so later edits to the local list do not reach
            // it.
            controller.host.updateAutomationIndicators(
                device,
                odnRasp = odnRaspLocal.toList()
            )
            DialogConnectNotifyBar.syncFlagsBar(
                currentSocket, odnRaspLocal, odnEvtLocal, odnSirLocal,
                flagsBar, onConnectChecked, onNotifyChecked, onSirenChecked
            )
            // rebuildRowsRef must be set before a delete succeeds, or this throws after the flags
            // have already been saved.
            val rebuildRows = rebuildRowsRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property rebuildRowsRef has not been initialized")
            rebuildRows.invoke(savedSocket)
            Toast.makeText(controller.activity, "Однократный запуск удален", Toast.LENGTH_SHORT).show()
            controller.host.addLogMessage("Однократный запуск удален для розетки № $savedSocket")
        } else {
            // The local lists stay cleared even though the save failed; only the availability
            // state and the title change.
            deviceAvailable.element = false
            SingleTimeDialogController.updateSingleTimeTitle(controller, tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
            controller.host.addLogMessage("Устройство недоступно — флаг автоматизации не сброшен")
            controller.host.showDeviceSaveFailed(device)
        }
    } else {
        // ok being false leaves every list untouched and only switches the dialog to the
        // unavailable state.
        deviceAvailable.element = false
        SingleTimeDialogController.updateSingleTimeTitle(controller, tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
        controller.host.addLogMessage("Устройство недоступно — сохранить не удалось")
        controller.host.showDeviceSaveFailed(device)
    }
}
