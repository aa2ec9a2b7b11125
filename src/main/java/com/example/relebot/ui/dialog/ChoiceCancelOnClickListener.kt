/*
 * Turns a dialog button click into a CANCEL firmware choice for the waiting coroutine; which
 * button was pressed is ignored.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * The isActive check leaves an already resumed or cancelled continuation untouched.
 */
internal class ChoiceCancelOnClickListener(private val cont: CancellableContinuation<FirmwareOtaController.FirmwareChoice>) : DialogInterface.OnClickListener { override fun onClick(dialog: DialogInterface?, which: Int) { if (cont.isActive) cont.resume(FirmwareOtaController.FirmwareChoice.CANCEL) } }
