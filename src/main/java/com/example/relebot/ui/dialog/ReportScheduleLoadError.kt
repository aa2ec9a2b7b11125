/*
 * Logs a schedule load failure with the exception message via the controller's host.
 */
package com.example.relebot.ui.dialog

internal fun reportScheduleLoadError(controller: SingleTimeDialogController, e: Exception) {
    controller.host.addLogMessage("Ошибка загрузки расписания: ${e.message}")
}
