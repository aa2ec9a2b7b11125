/*
 * Finishes the shell's initial load with the ready flag, skipped once the single-dialog session
 * ended or the dialog is hidden.
 */
package com.example.relebot.ui.dialog

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal fun finishLoadIfAlive(
    session: Long,
    dialog: AlertDialog,
    shell: SocketDialogShell,
    ready: Ref.BooleanRef
) {
    if (DialogSessionGate.isAlive(DialogSessionGate.Kind.SINGLE, session) && dialog.isShowing) {
        shell.finishInitialLoad(ready.element)
    }
}
