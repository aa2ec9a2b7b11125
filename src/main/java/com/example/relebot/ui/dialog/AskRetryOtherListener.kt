package com.example.relebot.ui.dialog

import android.content.DialogInterface
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class AskRetryOtherListener(
    private val cont: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Resumes true like the OK button; the isActive check stops a second resume.
        if (cont.isActive) cont.resume(true)
    }
}
