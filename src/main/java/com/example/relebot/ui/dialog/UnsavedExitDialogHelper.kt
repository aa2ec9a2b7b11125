/*
 * Shows a two-button dialog with the given message. btnAction leads to onDiscardExit and btnSave
 * leads to onSaveAndExit.
 */
package com.example.relebot.ui.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.R

/**
 * Диалог о несохранённых изменениях: выйти без сохранения или сохранить и выйти.
 * [message] — текст пояснения.
 */
object UnsavedExitDialogHelper {

    fun show(
        activity: Activity,
        message: String,
        onDiscardExit: () -> Unit,
        onSaveAndExit: () -> Unit
    ) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_unsaved_changes, null)
        dialogView.findViewById<TextView>(R.id.tvMessage).text = message
        // The dialog is created before the listeners are attached because each listener captures
        // it in order to dismiss it.
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()
        dialogView.findViewById<Button>(R.id.btnAction).setOnClickListener {
            // The dialog is dismissed before the callback runs. No cancel listener is set, so
            // closing the dialog with Back or an outside touch calls neither callback.
            dialog.dismiss()
            onDiscardExit()
        }
        dialogView.findViewById<Button>(R.id.btnSave).setOnClickListener {
            dialog.dismiss()
            onSaveAndExit()
        }
        dialog.show()
    }
}
