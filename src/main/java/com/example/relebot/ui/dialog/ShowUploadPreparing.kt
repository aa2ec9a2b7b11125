/*
 * Puts the upload progress dialog into its preparing state before each upload attempt.
 */
package com.example.relebot.ui.dialog

import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Shows the dialog if it is hidden and makes the bar indeterminate. Attempt 1 gets the plain
 * preparing text; later attempts get a retry line such as 2/3.
 */
internal suspend fun showUploadPreparing(progressDialog: AlertDialog, progressBar: ProgressBar, tvStatus: TextView, attempt: Int, maxAttempts: Int) { if (!progressDialog.isShowing) progressDialog.show(); progressBar.isIndeterminate = true; tvStatus.text = if (attempt == 1) "Подготовка устройства к приёму файла…" else "Повтор $attempt/$maxAttempts: снова готовим устройство…" }
