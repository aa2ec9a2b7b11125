package com.example.relebot.ui.dialog

import android.app.Dialog

/** Прозрачное окно диалога: виден только фон самой разметки. */
object DialogWindowHelper {

    /**
     * Safe to call before and after show(); a dialog without a window is left as it is.
     */
    fun applyTransparentWindow(dialog: Dialog) {
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
