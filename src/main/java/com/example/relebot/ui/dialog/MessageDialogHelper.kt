/*
 * Shows two modal dialogs from inflated layouts: a message with an OK button, and a confirmation
 * that empties the journal adapter. Each creates its AlertDialog before wiring buttons, so the
 * click handlers can dismiss it.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.relebot.LogAdapter
import com.example.relebot.R

object MessageDialogHelper {

    fun showMessage(activity: AppCompatActivity, title: String, message: String) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_message, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvMessage).text = message
        view.findViewById<Button>(R.id.btnOk).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun showClearJournal(
        activity: AppCompatActivity,
        journalAdapter: LogAdapter,
        onClear: (() -> Unit)? = null,
    ) {
        // An empty journal shows no dialog at all, and onClear is not called.
        if (journalAdapter.itemCount == 0) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_clear_journal, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<TextView>(R.id.tvTitle).text = "Очистить журнал?"
        view.findViewById<TextView>(R.id.tvMessage).text = "Удалить все сообщения журнала?"
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.btnClear).setOnClickListener {
            // The adapter is cleared before onClear runs, so the callback already sees an empty
            // journal; Cancel leaves both untouched.
            journalAdapter.clear()
            onClear?.invoke()
            dialog.dismiss()
        }
        dialog.show()
    }
}
