/*
 * Reports an exception from an IR read in the status view and the host log. A result for a
 * non-targeted button returns before the indicator is hidden, so it stays visible.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView
import com.example.relebot.ui.theme.ThemeColors
import com.google.android.material.progressindicator.LinearProgressIndicator

internal fun showIrReadException(
    indicator: LinearProgressIndicator?,
    irButtonNumber: Int,
    targetButton: Int,
    e: Exception,
    controller: IrRemoteSetupDialogController,
    tvReadStatus: TextView,
) {
    if (irButtonNumber != targetButton) return
    indicator!!.visibility = View.GONE
    tvReadStatus.text = "Ошибка: ${e.message}"
    tvReadStatus.setTextColor(ThemeColors.statusError(controller.activity))
    controller.host.addLogMessage("Ошибка при считывании кода IR: ${e.message}")
}
