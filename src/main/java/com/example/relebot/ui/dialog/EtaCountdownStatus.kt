/*
 * Shows the controller's countdown text for a fixed ETA, with the progress bar left indeterminate.
 */
package com.example.relebot.ui.dialog

import android.widget.ProgressBar
import android.widget.TextView

class EtaCountdownStatus(
    private val tvStatus: TextView,
    private val controller: FirmwareOtaController,
    private val etaSec: Long,
    private val before: String,
    private val progressBar: ProgressBar,
) {

    fun update() {
        // The third argument is always false here, while ProgressDialogStatus passes its
        // etaExpired flag in that position.
        tvStatus.text = controller.formatOtaCountdown(
            etaSec,
            before,
            false,
        )
        progressBar.isIndeterminate = true
    }
}
