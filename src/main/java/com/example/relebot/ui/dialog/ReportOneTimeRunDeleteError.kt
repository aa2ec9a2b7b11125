/*
 * Reports an exception from a one-time run delete as a short toast and a host log line.
 */
package com.example.relebot.ui.dialog

import android.widget.Toast

internal fun reportOneTimeRunDeleteError(controller: SingleTimeDialogController, e: Exception) {
    Toast.makeText(controller.activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    controller.host.addLogMessage("Ошибка при удалении однократного запуска: ${e.message}")
}
