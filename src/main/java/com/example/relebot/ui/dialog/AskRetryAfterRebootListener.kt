/*
 * Resumes the waiting coroutine with true when this dialog button is clicked, unless the
 * continuation already finished or was cancelled.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class AskRetryAfterRebootListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (cont.isActive) cont.resume(true)
    }
}
