/*
 * Makes a socket dialog closable only by releasing Back. It turns off cancelling and outside-touch
 * dismissal, and on Back it cancels the host's in-flight command wait before running the caller's
 * callback.
 */
package com.example.relebot.ui.dialog

import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog

/** Выход из диалогов розеток только по «Назад»: закрытие касанием вне окна отключено. */
object SocketShellDialogBindings {

    fun installExclusiveExit(
        dialog: AlertDialog,
        host: MainActivityUiHost,
        onCancelOrBack: () -> Unit
    ) {
        DialogWindowHelper.applyTransparentWindow(dialog)
        fun finish() {
            host.cancelInFlightCommandWait()
            onCancelOrBack()
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // finish does not dismiss the dialog itself, so closing it is left to
                // onCancelOrBack.
                finish()
                true
            } else {
                false
            }
        }
    }
}
