/*
 * Wires an OtaWrittenCollector to the OTA result bus, passing every constructor value through
 * unchanged.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.service.OtaResultBus
import java.util.concurrent.atomic.AtomicBoolean

class OtaWrittenWait(
    private val sessionId: String,
    private val controller: FirmwareOtaController,
    private val device: Device,
    private val firmwareWritten: AtomicBoolean,
    private val tvStatus: TextView,
    private val progressDialog: AlertDialog,
    private val targetVersion: String,
    private val before: String,
) {

    /**
     * Suspends until the events flow completes or the calling coroutine is cancelled. A matching
     * event does not end the collection, so a repeated ota_written event is handled again.
     */
    suspend fun run() {
        OtaResultBus.events.collect(
            OtaWrittenCollector(
                sessionId = sessionId,
                controller = controller,
                device = device,
                firmwareWritten = firmwareWritten,
                tvStatus = tvStatus,
                progressDialog = progressDialog,
                targetVersion = targetVersion,
                before = before,
            )
        )
    }
}
