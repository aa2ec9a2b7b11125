/*
 * Resumes the waiting coroutine with false when the negative button is clicked, unless it already
 * finished.
 */
package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class AskRetryNoListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Guarded because a cancel callback may also fire for the same dialog.
        if (cont.isActive) cont.resume(false)
    }
}
