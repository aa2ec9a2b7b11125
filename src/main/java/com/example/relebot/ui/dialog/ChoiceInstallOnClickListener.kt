/*
 * Resumes the suspended firmware choice with INSTALL_CURRENT on a button click, but only while the
 * continuation is still active, so it never resumes twice.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class ChoiceInstallOnClickListener(private val cont: CancellableContinuation<FirmwareOtaController.FirmwareChoice>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (cont.isActive) cont.resume(FirmwareOtaController.FirmwareChoice.INSTALL_CURRENT)
    }
}
