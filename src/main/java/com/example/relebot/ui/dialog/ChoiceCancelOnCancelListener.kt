/*
 * Turns a dialog cancel into a CANCEL firmware choice for the coroutine waiting on it.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes only while the continuation is active, so one that was already resumed or cancelled is
 * left alone.
 */
internal class ChoiceCancelOnCancelListener(private val cont: CancellableContinuation<FirmwareOtaController.FirmwareChoice>) : DialogInterface.OnCancelListener { override fun onCancel(dialog: DialogInterface?) { if (cont.isActive) cont.resume(FirmwareOtaController.FirmwareChoice.CANCEL) } }
