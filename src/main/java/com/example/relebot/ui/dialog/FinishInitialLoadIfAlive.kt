/*
 * Finishes the shell's initial load with the shared ready flag, but only while the measurements
 * session is live.
 */
package com.example.relebot.ui.dialog

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

internal fun finishInitialLoadIfAlive(
    session: Long,
    dialog: AlertDialog,
    shell: SocketDialogShell,
    ready: Ref.BooleanRef,
) {
    if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.MEASUREMENTS, session) || !dialog.isShowing) {
        return
    }
    shell.finishInitialLoad(ready.element)
}
