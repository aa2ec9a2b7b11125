/*
 * Shows a modal notice that a device did not answer, either in general or after a failed save.
 * Both entry points share one builder that fills a custom layout with a title and a message.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R

object DeviceUnavailableDialog {

    fun show(activity: AppCompatActivity, device: Device) {
        showInternal(
            activity,
            title = "Устройство недоступно",
            message = "Нет ответа от ${device.name} (${device.ip})"
        )
    }

    fun showSaveFailed(activity: AppCompatActivity, device: Device) {
        showInternal(
            activity,
            title = "Устройство недоступно",
            message = "Нет ответа от ${device.name}. Сохранить не удалось."
        )
    }

    private fun showInternal(activity: AppCompatActivity, title: String, message: String) {
        // Posting to the UI thread lets callers on background threads call show and
        // showSaveFailed.
        activity.runOnUiThread {
            val view = activity.layoutInflater.inflate(R.layout.dialog_device_unavailable, null)
            view.findViewById<TextView>(R.id.tvTitle).text = title
            view.findViewById<TextView>(R.id.tvMessage).text = message
            val dlg = AlertDialog.Builder(activity)
                .setView(view)
                .create()
            // The custom layout has its own OK button, so its listener dismisses the dialog
            // instance returned by create.
            view.findViewById<Button>(R.id.btnOk).setOnClickListener { dlg.dismiss() }
            dlg.show()
        }
    }
}
