/*
 * Handles a save that threw: it hides the progress bar, logs the exception message and reports the
 * failed save to the host.
 */
package com.example.relebot.ui.dialog

import android.view.View
import com.example.relebot.Device
import com.google.android.material.progressindicator.LinearProgressIndicator

internal fun IrRemoteSetupDialogController.irSaveError(
    pbIrRead: LinearProgressIndicator?,
    e: Exception,
    device: Device
) {
    pbIrRead!!.visibility = View.GONE
    host.addLogMessage("Устройство недоступно — сохранить не удалось (${e.message})")
    host.showDeviceSaveFailed(device)
}
