/*
 * Shows the measurements dialog on a chosen socket and wires swipe navigation, unless the session
 * is stale or the dialog is hidden. The socket count, the current socket and the rebuild callback
 * sit in shared Ref cells that are read at call time. The callback must be set first, or reading
 * it throws.
 */
package com.example.relebot.ui.dialog

import android.view.View

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

internal fun showFocusedSocketContent(
    session: Long,
    dialog: AlertDialog,
    focusSocket: Int,
    socketCount: Ref.IntRef,
    currentSocket: Ref.IntRef,
    selectorBar: SocketSelectorBar,
    rebuildContentForSocketRef: Ref.ObjectRef<((Int) -> Unit)?>,
    swipeHelper: DialogSwipeHelper,
    view: View,
    shell: SocketDialogShell,
    updateMeasurementsTitle: () -> Unit,
    refreshSelectorBar: () -> Unit,
) {
    if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.MEASUREMENTS, session) || !dialog.isShowing) {
        return
    }
    updateMeasurementsTitle()
    // Clamps into 1..count: with four sockets, 0 becomes 1 and 9 becomes 4; a count below 1 makes
    // coerceIn throw.
    val n = focusSocket.coerceIn(1, socketCount.element)
    currentSocket.element = n
    selectorBar.rebuild(socketCount.element, n)
    refreshSelectorBar()
    rebuildContentForSocket(rebuildContentForSocketRef)(n)
    // The lambdas read the Refs on each call, so changes to the count or socket made after this
    // setup are seen.
    val onSocketSelected = swipeHelper.attachSocketSwipeToView(
        view,
        shell.socketButtonsContainer,
        { socketCount.element },
        { currentSocket.element },
        { given ->
            currentSocket.element = given
            updateMeasurementsTitle()
            refreshSelectorBar()
            rebuildContentForSocket(rebuildContentForSocketRef)(given)
        },
    )
    selectorBar.wireClicks(onSocketSelected)
}

/**
 * Lê o valor atual da referência, falhando como uma propriedade lateinit ainda não inicializada.
 */
private fun rebuildContentForSocket(ref: Ref.ObjectRef<((Int) -> Unit)?>): (Int) -> Unit =
    ref.element
        ?: throw UninitializedPropertyAccessException(
            "lateinit property rebuildContentForSocketRef has not been initialized"
        )
