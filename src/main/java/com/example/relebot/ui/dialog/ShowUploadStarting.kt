/*
 * Switches the progress UI to the upload phase once a transfer attempt begins.
 */
package com.example.relebot.ui.dialog

import android.widget.ProgressBar
import android.widget.TextView

/**
 * A positive sizeHint makes the bar a 0–100 percentage starting at 0; zero or less keeps it
 * indeterminate.
 */
internal suspend fun showUploadStarting(progressBar: ProgressBar, sizeHint: Long, tvStatus: TextView, attempt: Int) { progressBar.isIndeterminate = (sizeHint <= 0L); if (sizeHint > 0L) { progressBar.max = 100; progressBar.progress = 0 }; tvStatus.text = if (attempt == 1) "Загрузка файла…" else "Повтор: загрузка файла…" }
