/*
 * Applies a save outcome on the UI. It hides the progress bar first. On success it stores the new
 * code map in the shared currentIrCodes holder, drops the target button's pending read, rebinds
 * the header, and confirms with a toast and a log line. On failure it logs and reports the failed
 * save to the host.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.example.relebot.Device
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.internal.Ref

internal fun IrRemoteSetupDialogController.irSaveResult(
    pbIrRead: LinearProgressIndicator?,
    ok: Boolean,
    currentIrCodes: Ref.ObjectRef<Map<Int, String>?>,
    updatedCodes: Map<Int, String>,
    pendingReads: MutableMap<Int, String>,
    targetButton: Int,
    codeToSave: String,
    device: Device,
    tvIrTitle: TextView,
    irButtonNumber: Ref.IntRef,
    tvButtonInfo: TextView,
    tvCurrentCode: TextView,
    tvReadCode: TextView,
    tvReadStatus: TextView,
    pickButtons: List<Pair<Int, Button>>
) {
    pbIrRead!!.visibility = View.GONE
    if (ok) {
        // The holder is updated and the pending entry is removed before bindHeader, which receives
        // both, so the header shows the saved code.
        currentIrCodes.element = updatedCodes
        pendingReads.remove(targetButton)
        bindHeader(
            tvIrTitle,
            irButtonNumber,
            tvButtonInfo,
            tvCurrentCode,
            currentIrCodes,
            pendingReads,
            tvReadCode,
            tvReadStatus,
            pickButtons
        )
        Toast.makeText(activity, "Код сохранён", Toast.LENGTH_SHORT).show()
        host.addLogMessage("Код IR сохранен для кнопки $targetButton: $codeToSave")
    } else {
        host.addLogMessage("Устройство недоступно — сохранить не удалось")
        host.showDeviceSaveFailed(device)
    }
}
