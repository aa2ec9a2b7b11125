/*
 * Reports that the firmware was written while waiting for the device to reboot.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Updates the text only if the dialog is still showing, naming targetVersion and the before value.
 */
internal suspend fun showWrittenStatus(progressDialog: AlertDialog, tvStatus: TextView, targetVersion: String, before: String) { if (progressDialog.isShowing) { tvStatus.text = "Прошивка $targetVersion записана.\nОжидаем перезагрузку…\nТекущая: $before" } }
