/*
 * Resumes the waiting coroutine with false when the dialog is cancelled rather than answered by a
 * button.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class AskRetryCancelListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        // The isActive check keeps a second resume from throwing after a click already answered.
        if (cont.isActive) cont.resume(false)
    }
}
