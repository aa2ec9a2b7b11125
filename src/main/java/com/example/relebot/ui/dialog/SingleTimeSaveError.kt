/*
 * Shows the exception message in a short toast and writes it to the host log.
 */
package com.example.relebot.ui.dialog

import android.widget.Toast

internal suspend fun showSingleTimeSaveError(controller: SingleTimeDialogController, e: Exception) {
    Toast.makeText(
        controller.activity,
        "Ошибка: ${e.message}",
        Toast.LENGTH_SHORT,
    ).show()
    controller.host.addLogMessage(
        "Ошибка при сохранении однократного запуска: ${e.message}",
    )
}
