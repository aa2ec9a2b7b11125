package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.relebot.Device
import com.google.android.material.progressindicator.LinearProgressIndicator

internal fun showReadUnsupported(
    pbIrRead: LinearProgressIndicator?,
    tvReadStatus: TextView,
    controller: IrRemoteSetupDialogController,
    device: Device
) {
    // A null pbIrRead throws here, before any text is changed.
    pbIrRead!!.visibility = View.GONE
    // Shows an orange warning that reading needs protocol version 1.1 or higher, and logs the
    // device name with its actual protocol version.
    tvReadStatus.text = "Устройство не поддерживает режим считывания кода\n(требуется протокол версии 1.1 или выше)"
    tvReadStatus.setTextColor(
        ContextCompat.getColor(controller.activity, android.R.color.holo_orange_dark)
    )
    controller.host.addLogMessage(
        "Устройство ${device.name} не поддерживает RRR ir read (версия протокола: ${device.protocolVersion})"
    )
}
