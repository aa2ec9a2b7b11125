/*
 * Reacts to the ota_written bus event for this session, or to a sessionless event for this device.
 * It logs the write, raises the shared written flag and switches the dialog to the written status.
 * All other event types are ignored.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.service.OtaResultBus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

class OtaWrittenCollector(
    private val sessionId: String,
    private val controller: FirmwareOtaController,
    private val device: Device,
    private val firmwareWritten: AtomicBoolean,
    private val tvStatus: TextView,
    private val progressDialog: AlertDialog,
    private val targetVersion: String,
    private val before: String,
) : FlowCollector<OtaResultBus.Result> {

    override suspend fun emit(result: OtaResultBus.Result) {
        // Only the write notice is handled here; terminal results are left to OtaEventMatcher.
        if (result.type != "ota_written") return

        // Same attribution rule as OtaEventMatcher: an exact session match, or a blank session
        // plus a matching device id.
        val matches = result.session == sessionId ||
            (result.session.isNullOrBlank() &&
                controller.matchesOtaDevice(device, result.deviceId))
        if (!matches) return

        controller.host.addLogMessage("OTA: записано, ждём reboot (session=$sessionId)")
        // The flag is shared with the creator of this collector and is only ever set to true here.
        firmwareWritten.set(true)
        controller.showWrittenStatus(tvStatus, progressDialog, targetVersion, before)
    }
}
