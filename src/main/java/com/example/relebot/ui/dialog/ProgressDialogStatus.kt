/*
 * Refreshes the countdown text for the remaining seconds and the expired flag, but only while the
 * progress dialog is on screen.
 */
package com.example.relebot.ui.dialog

import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class ProgressDialogStatus(
    private val progressDialog: AlertDialog,
    private val tvStatus: TextView,
    private val controller: FirmwareOtaController,
    private val leftSec: Long,
    private val before: String,
    private val etaExpired: Boolean,
    private val progressBar: ProgressBar,
) {

    fun update() {
        // Calls arriving after the dialog is dismissed leave its views untouched.
        if (!progressDialog.isShowing) return
        tvStatus.text = controller.formatOtaCountdown(
            leftSec,
            before,
            etaExpired,
        )
        progressBar.isIndeterminate = true
    }
}
