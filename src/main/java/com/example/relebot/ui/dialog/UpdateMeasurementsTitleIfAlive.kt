package com.example.relebot.ui.dialog

import androidx.appcompat.app.AlertDialog

/**
 * Só atualiza o título das medições se a sessão ainda for atual e o diálogo estiver visível.
 */
internal fun updateMeasurementsTitleIfAlive(
    session: Long,
    dialog: AlertDialog,
    updateMeasurementsTitle: () -> Unit,
) {
    // Both checks must pass; a closed dialog skips the update even for a live session.
    if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.MEASUREMENTS, session) || !dialog.isShowing) {
        return
    }
    updateMeasurementsTitle()
}
