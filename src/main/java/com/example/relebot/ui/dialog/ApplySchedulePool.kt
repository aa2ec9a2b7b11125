/*
 * Pushes loaded schedule data into an open single-time dialog and then marks it ready. It
 * refreshes the title, the per-socket indicators, the connect/notify/siren flags and the rows for
 * the focused socket. It returns silently if the dialog session is stale or the dialog has closed,
 * so late results never touch a dismissed dialog. Indicators come from the RR response when one is
 * given, otherwise from the pool's odnRasp and rozRasp lists.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.SchedulePool

import kotlin.jvm.internal.Ref

internal fun applySchedulePool(
    session: Long,
    dialog: AlertDialog,
    controller: SingleTimeDialogController,
    rr: AutomationRRResponse?,
    pool: SchedulePool,
    selectorBar: SocketSelectorBar,
    focusSocket: Int,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
    ready: Ref.BooleanRef,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    device: Device,
    deviceAvailable: Ref.BooleanRef,
    currentSocket: Ref.IntRef,
    odnRaspLocal: MutableList<Int>,
    odnEvtLocal: MutableList<Int>,
    odnSirLocal: MutableList<Int>,
    flagsBar: DialogConnectNotifyBar.Controls,
    onConnectChecked: (Boolean) -> Unit,
    onNotifyChecked: (Boolean) -> Unit,
    onSirenChecked: (Boolean) -> Unit,
) {
    // A newer dialog session makes this call obsolete, so return before changing any state and
    // leave ready unset.
    if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.SINGLE, session)) {
        return
    }
    if (!dialog.isShowing) {
        return
    }

    SingleTimeDialogController.updateSingleTimeTitle(
        controller,
        tvSocketTitleLine1,
        tvSocketTitleLine2,
        device,
        deviceAvailable,
        currentSocket
    )

    val socketCount = controller.host.currentSocketCount
    val indicators: List<SocketIndicators> = if (rr != null) {
        SocketIndicatorsFactory.fromRr(rr, socketCount)
    } else {
        SocketIndicatorsFactory.fromScheduleFlags(pool.odnRasp, pool.rozRasp, socketCount)
    }
    selectorBar.setIndicators(indicators)
    selectorBar.updateSelection(focusSocket)
    DialogConnectNotifyBar.syncFlagsBar(
        currentSocket,
        odnRaspLocal,
        odnEvtLocal,
        odnSirLocal,
        flagsBar,
        onConnectChecked,
        onNotifyChecked,
        onSirenChecked
    )
    (rebuildRowsRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property rebuildRowsRef has not been initialized"))(focusSocket)

    // Only a focus socket that lies within the pool's odnRasp list is checked; for example,
    // focusSocket 3 reads odnRasp[2], and mode 1 or 2 adds a log line.
    if (focusSocket in 1..pool.odnRasp.size) {
        val mode = pool.odnRasp[focusSocket - 1]
        if (mode == 1 || mode == 2) {
            controller.host.addLogMessage("Однократный запуск активен для розетки № $focusSocket")
        }
    }

    // Set last, so ready stays false if any update above throws.
    ready.element = true
}
