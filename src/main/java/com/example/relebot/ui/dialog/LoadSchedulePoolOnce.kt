/*
 * Runs one initial load for the schedule dialog. It warms the host caches, requests the schedule
 * pool and the automation flags, and, if the dialog session is still alive, fills the caller-owned
 * lists and Ref holders that the dialog later edits. A missing pool only marks the device
 * unavailable and refreshes the title. Otherwise it builds working and original per-channel
 * copies, act flags sized to the socket count, and a flags snapshot and baseline. It then applies
 * the pool periods per channel and refreshes indicators, selection, the flags bar and the rows for
 * the focused socket.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import kotlin.jvm.internal.Ref

/** Один сеанс загрузки пула и флагов с сокета (расписание). */
@Suppress("CyclomaticComplexMethod")
@SuppressWarnings(
    "CyclomaticComplexMethod",
    "LongParameterList",
    "LongMethod",
    "NestedBlockDepth"
)
internal suspend fun loadSchedulePoolOnce(
    shell: SocketDialogShell,
    controller: ScheduleDialogController,
    device: Device,
    session: Long,
    dialog: AlertDialog,
    deviceAvailable: Ref.BooleanRef,
    odnRaspArray: Ref.ObjectRef<List<Int>>,
    rozRaspLocal: MutableList<Int>,
    rozRaspOriginal: MutableList<Int>,
    rozEvtLocal: MutableList<Int>,
    rozEvtOriginal: MutableList<Int>,
    actPodS: MutableList<Int>,
    actMsgS: MutableList<Int>,
    actSirS: MutableList<Int>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
    flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    selectorBar: SocketSelectorBar,
    focusSocket: Int,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
    checkAndSuggestRemoveNestedPeriodsRef: Ref.ObjectRef<((Int) -> Unit)?>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    currentSocket: Ref.IntRef,
    perSocket: Map<Int, MutableList<Triple<String, String, Int>>>,
    originalData: Map<Int, MutableList<Triple<String, String, Int>>>,
    flagsBar: DialogConnectNotifyBar.Controls,
    onConnectChecked: (Boolean) -> Unit,
    onNotifyChecked: (Boolean) -> Unit,
    onSirenChecked: (Boolean) -> Unit
) {
    // Paired with finishInitialLoad in the finally block. loadOk stays false on an early return, a
    // null pool or an exception, and becomes true only at the end of the pool branch.
    shell.beginInitialLoad()
    var loadOk = false
    try {
        controller.host.warmShellCaches(device)
        val pool = controller.host.requestSchedulePool(device)
        val rrResp = controller.host.requestAutomationFlags(device)
        // If the session ended or the dialog closed while the requests ran, the results are
        // dropped and no shared state is written. The same check in finally then also skips
        // finishInitialLoad.
        if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.SCHEDULE, session) || !dialog.isShowing) {
            return
        }
        // Without a pool only the availability flag and title change; the lists and Refs keep
        // their previous contents.
        if (pool == null) {
            deviceAvailable.element = false
            controller.updateScheduleTitle(
                tvSocketTitleLine1, tvSocketTitleLine2,
                device, deviceAvailable, currentSocket
            )
        } else {
            deviceAvailable.element = true
            controller.updateScheduleTitle(
                tvSocketTitleLine1, tvSocketTitleLine2,
                device, deviceAvailable, currentSocket
            )
            odnRaspArray.element = pool.odnRasp
            val numCh = controller.host.currentSocketCount
            // The rozRasp from the flags response wins when it is present and non-empty; otherwise
            // the pool's list is used.
            val rr =
                if (rrResp != null && rrResp.rozRasp.isNotEmpty()) {
                    rrResp.rozRasp
                } else {
                    pool.rozRasp
                }
            rozRaspLocal.clear(); rozRaspOriginal.clear(); rozEvtLocal.clear(); rozEvtOriginal.clear()
            for (i in 0 until numCh) {
                // Only an exact 1 becomes 1; missing entries and any other value become 0. For
                // example, rr = [1, 2] with numCh = 3 gives [1, 0, 0]. Each original list receives
                // the same values as the unchanged starting state.
                rozRaspLocal.add(if ((rr.getOrNull(i) ?: 0) == 1) 1 else 0)
                rozRaspOriginal.add(rozRaspLocal[i])
                rozEvtLocal.add(if ((rrResp?.rozEvt?.getOrNull(i) ?: 0) == 1) 1 else 0)
                rozEvtOriginal.add(rozEvtLocal[i])
            }
            // When there is no response, a default State is used. Only row 0 of pod, msg and sir
            // is read, cut to numCh entries.
            val actFlags = rrResp?.actFlags ?: AutomationActFlags.State()
            actPodS.clear()
            actPodS.addAll(actFlags.pod[0].take(numCh))
            actMsgS.clear()
            actMsgS.addAll(actFlags.msg[0].take(numCh))
            actSirS.clear()
            actSirS.addAll(actFlags.sir[0].take(numCh))
            // Short lists are padded to numCh: pod with 1, msg and sir with 0. For example, pod[0]
            // = [0, 0] with numCh = 4 gives [0, 0, 1, 1].
            while (actPodS.size < numCh) actPodS.add(1)
            while (actMsgS.size < numCh) actMsgS.add(0)
            while (actSirS.size < numCh) actSirS.add(0)
            actBaseline.element = actFlags
            if (rrResp != null) {
                flagsSnapshot.element = rrResp
                // rozRasp and rozEvt in the baseline come from the normalized original lists, not
                // from the raw response values.
                flagsBaseline.element =
                    AutomationFlagsWwPatch.Baseline(
                        tempEn = rrResp.tempEn,
                        vlagaEn = rrResp.vlagaEn,
                        svetEn = rrResp.svetEn,
                        tempEvt = rrResp.tempEvt,
                        vlagaEvt = rrResp.vlagaEvt,
                        svetEvt = rrResp.svetEvt,
                        odnRasp = rrResp.odnRasp,
                        rozRasp = rozRaspOriginal.toList(),
                        ddvigEn = rrResp.ddvigEn,
                        ddvigEvt = rrResp.ddvigEvt,
                        rozEvt = rozEvtOriginal.toList(),
                        odnEvt = rrResp.odnEvt,
                        groups = rrResp.groups
                    )
            } else {
                // With no flags response, a snapshot and baseline are built from zeros. odnRasp is
                // taken from the pool and padded with 0 up to numCh.
                val zeros = List(numCh) { 0 }
                val odnZ =
                    buildList { for (i in 0 until numCh) add(pool.odnRasp.getOrNull(i) ?: 0) }
                flagsSnapshot.element =
                    AutomationRRResponse(
                        tempEn = zeros,
                        vlagaEn = zeros,
                        svetEn = zeros,
                        ddvigEn = zeros,
                        odnRasp = odnZ,
                        rozRasp = rozRaspOriginal.toList(),
                        rozEvt = rozEvtOriginal.toList()
                    )
                flagsBaseline.element =
                    AutomationFlagsWwPatch.Baseline(
                        tempEn = zeros,
                        vlagaEn = zeros,
                        svetEn = zeros,
                        odnRasp = odnZ,
                        rozRasp = rozRaspOriginal.toList(),
                        rozEvt = rozEvtOriginal.toList()
                    )
            }
            // Channels are numbered from 1 here, while the lists filled above are indexed from 0.
            for (i in 1..numCh) {
                val pts = pool.periodsForChannel(i)
                ScheduleDialogController.applyPoolPeriods(
                    perSocket,
                    originalData,
                    rebuildRowsRef,
                    checkAndSuggestRemoveNestedPeriodsRef,
                    i,
                    pts,
                    false
                )
            }
            val indicators =
                if (rrResp != null) {
                    SocketIndicatorsFactory.fromRr(rrResp, numCh)
                } else {
                    SocketIndicatorsFactory.fromScheduleFlags(pool.odnRasp, pool.rozRasp, numCh)
                }
            selectorBar.setIndicators(indicators)
            selectorBar.updateSelection(focusSocket)
            DialogConnectNotifyBar.syncFlagsBar(
                currentSocket, rozRaspLocal, rozEvtLocal, actSirS, flagsBar,
                onConnectChecked, onNotifyChecked, onSirenChecked
            )
            // Both callbacks must be set before this function runs, because the non-null
            // assertions throw otherwise.
            rebuildRowsRef.element!!.invoke(focusSocket)
            checkAndSuggestRemoveNestedPeriodsRef.element!!.invoke(focusSocket)
            val odnPool = pool.odnRasp
            // focusSocket is 1-based. The bounds check keeps odnPool[focusSocket - 1] in range,
            // and a log line is written only for the values 1 or 2.
            if (focusSocket > 0 && focusSocket <= odnPool.size &&
                (odnPool[focusSocket - 1] == 1 || odnPool[focusSocket - 1] == 2)
            ) {
                controller.host.addLogMessage("Однократный запуск активен для розетки № $focusSocket")
            }
            loadOk = true
        }
    } finally {
        // finishInitialLoad is only reached while the session is alive and the dialog is showing,
        // so a closed dialog is never updated.
        if (DialogSessionGate.isAlive(DialogSessionGate.Kind.SCHEDULE, session) && dialog.isShowing) {
            shell.finishInitialLoad(loadOk)
        }
    }
}
