package com.example.relebot.ui.dialog

import android.widget.Button

/** Блокирует кнопку сохранения и показывает прогресс сохранения. */
internal fun disableSaveAndShowProgress(
    btnSave: Button,
    shell: SocketDialogShell,
) {
    // Stays disabled until saveMeasurementsAndDismiss re-enables it with the result.
    btnSave.isEnabled = false
    shell.showSaveProgress()
}
