/*
 * Puts the status line into the pre-upload connection-check state, with a fixed message and an
 * indeterminate progress bar.
 */
package com.example.relebot.ui.dialog

import android.widget.ProgressBar
import android.widget.TextView

class ConnectionCheckStatus(
    private val tvStatus: TextView,
    private val progressBar: ProgressBar,
) {

    fun update() {
        tvStatus.text = "Проверка связи перед загрузкой…"
        progressBar.isIndeterminate = true
    }
}
