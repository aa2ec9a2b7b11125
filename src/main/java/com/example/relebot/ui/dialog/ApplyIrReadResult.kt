/*
 * Applies a device's response to an IR read to the read dialog, and keeps a successfully read code
 * in pendingReads under the target button. A null response is shown as a timeout. Otherwise a
 * parsed code takes priority over the response's "error" field. If parsing throws, the raw
 * response is shown in the code view.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView
import com.example.relebot.ui.theme.ThemeColors
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.json.JSONObject

internal fun applyIrReadResult(
    indicator: LinearProgressIndicator?,
    irButtonNumber: Int,
    targetButton: Int,
    response: String?,
    controller: IrRemoteSetupDialogController,
    pendingReads: MutableMap<Int, String>,
    tvReadCode: TextView,
    tvReadStatus: TextView,
) {
    // The indicator is hidden before the button check, so even a stale result stops it. The !!
    // throws if no indicator was passed.
    indicator!!.visibility = View.GONE
    // This drops a result for a button that is no longer targeted, for example a read for button 3
    // arriving while button 5 is selected, and leaves the views unchanged.
    if (irButtonNumber != targetButton) return

    if (response != null) {
        try {
            val rawJson = JSONObject(response)
            // A missing key yields "". The error is only consulted when no code could be parsed.
            val errorField = rawJson.optString("error", "")
            val irCode = controller.host.irRemoteService.parseIrCodeFromResponse(response, targetButton)
            if (irCode != null) {
                // A later successful read for the same button overwrites the earlier code.
                pendingReads[targetButton] = irCode
                tvReadCode.text = irCode
                tvReadStatus.text = "Код успешно считан!"
                tvReadStatus.setTextColor(ThemeColors.statusOk(controller.activity))
                controller.host.addLogMessage("Код IR считан: $irCode для кнопки $targetButton")
            } else {
                if (errorField.isNotBlank()) {
                    val userMessage = controller.host.irRemoteService.formatIrDeviceError(errorField)
                    tvReadStatus.text = "Ошибка: $userMessage"
                    tvReadStatus.setTextColor(ThemeColors.statusError(controller.activity))
                    controller.host.addLogMessage("Ошибка при считывании кода: $errorField")
                } else {
                    tvReadStatus.text = "Код не найден в ответе устройства"
                    tvReadStatus.setTextColor(ThemeColors.statusError(controller.activity))
                }
            }
        } catch (e: Exception) {
            tvReadStatus.text = "Ошибка парсинга ответа: ${e.message}"
            tvReadStatus.setTextColor(ThemeColors.statusError(controller.activity))
            // The unparsed device text is shown so the user can see what actually arrived.
            tvReadCode.text = response
        }
    } else {
        tvReadStatus.text = "Таймаут ожидания сигнала с пульта"
        tvReadStatus.setTextColor(ThemeColors.statusError(controller.activity))
    }
}
