/*
 * Resumes the waiting coroutine with true when the positive button is clicked, unless it already
 * finished or was cancelled.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class AskRetryOkListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (cont.isActive) cont.resume(true)
    }
}
