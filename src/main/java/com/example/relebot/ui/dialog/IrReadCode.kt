/*
 * Runs one IR read for a target button and switches to the main dispatcher for each UI update. It
 * checks capability first. It then prompts the user, launches a countdown and calls the IR
 * service, and hands the response or exception to a UI helper. The countdownJob holder keeps the
 * running countdown so that any exit path can cancel it.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import com.example.relebot.Device
import com.example.relebot.command.rethrowIfCancellation
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads an IR code from the remote and shows the result or the error on the main thread.
 * The countdown job is always cancelled when the read ends.
 */
internal suspend fun IrRemoteSetupDialogController.irReadCode(
    device: Device,
    countdownJob: Ref.ObjectRef<Job?>,
    pbIrRead: LinearProgressIndicator?,
    tvReadStatus: TextView,
    irButtonNumber: Ref.IntRef,
    targetButton: Int,
    pendingReads: MutableMap<Int, String>,
    tvReadCode: TextView
) {
    try {
        // Devices without a known protocol version are assumed to support reading
        val supportsRead = device.protocolVersion == null || device.supportsIrRead()
        if (!supportsRead) {
            withContext(Dispatchers.Main) {
                showReadUnsupported(pbIrRead, tvReadStatus, this@irReadCode, device)
            }
            return
        }

        withContext(Dispatchers.Main) {
            showPlaceButtonPrompt(tvReadStatus, this@irReadCode)
        }

        // Launched in the host lifecycle scope rather than as a child of this coroutine, so it
        // stops only when cancelled through countdownJob.
        countdownJob.element = host.hostLifecycleScope.launch {
            runReadCountdown(this, tvReadStatus, this@irReadCode)
        }

        val result = host.irRemoteService.readIrCodeFromRemote(device)
        // The device update is applied before the code reaches the UI.
        host.applyDeviceUpdate(device, result.device)

        val code = result.rawResponse
        countdownJob.element?.cancel()
        countdownJob.element = null

        withContext(Dispatchers.Main) {
            applyIrReadResult(
                pbIrRead, irButtonNumber.element, targetButton, code,
                this@irReadCode, pendingReads, tvReadCode, tvReadStatus
            )
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        countdownJob.element?.cancel()
        countdownJob.element = null
        withContext(Dispatchers.Main) {
            // irButtonNumber is read here, after the read has ended, so it may differ from
            // targetButton if the selection changed meanwhile.
            showIrReadException(pbIrRead, irButtonNumber.element, targetButton, e, this@irReadCode, tvReadStatus)
        }
    } finally {
        // Covers the early return and the cancellation path, which the other clear-ups do not
        // reach.
        countdownJob.element?.cancel()
        countdownJob.element = null
    }
}
