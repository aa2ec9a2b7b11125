/*
 * Loads one device's schedule pool and automation flags for the single-time socket dialog, then
 * seeds the caller's per-socket state and hands the result to the UI. The three device requests
 * and all state seeding run in the caller's coroutine context, and only markDeviceUnavailable,
 * applySchedulePool and the error report switch to Main. Every list and Ref passed in is owned by
 * the caller: this function clears and refills them in place so the dialog keeps the same objects.
 * beginInitialLoad runs first, and finishLoadIfAlive runs last on every exit path.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.domain.util.TimeUtils

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Warm shell cache, pull channel periods + automation flags, seed per-socket state, update UI. */
internal suspend fun loadSchedulePool(
    shell: SocketDialogShell,
    controller: SingleTimeDialogController,
    device: Device,
    session: Long,
    dialog: AlertDialog,
    deviceAvailable: Ref.BooleanRef,
    odnRaspArray: Ref.ObjectRef<List<Int>>,
    odnRaspLocal: MutableList<Int>,
    odnRaspOriginal: MutableList<Int>,
    odnEvtLocal: MutableList<Int>,
    odnEvtOriginal: MutableList<Int>,
    odnSirLocal: MutableList<Int>,
    odnSirOriginal: MutableList<Int>,
    singleDraftShownForSocket: MutableSet<Int>,
    actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    flagsSnapshot: Ref.ObjectRef<AutomationRRResponse?>,
    flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    perSocket: MutableMap<Int, MutableList<Triple<String, String, Int>>>,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    currentSocket: Ref.IntRef,
    defaultStartTime: String,
    defaultEndTime: String,
    singleTimeStartPerSocket: MutableMap<Int, String>,
    singleTimeEndPerSocket: MutableMap<Int, String>,
    singleTimeDaysMaskPerSocket: MutableMap<Int, Int>,
    selectorBar: SocketSelectorBar,
    focusSocket: Int,
    rebuildRowsRef: Ref.ObjectRef<((Int) -> Unit)?>,
    flagsBar: DialogConnectNotifyBar.Controls,
    onConnectChecked: (Boolean) -> Unit,
    onNotifyChecked: (Boolean) -> Unit,
    onSirenChecked: (Boolean) -> Unit
) {
    // This pairs with finishLoadIfAlive in the finally block, which runs even after an early
    // return or an exception.
    shell.beginInitialLoad()
    // This is created before the try so that finishLoadIfAlive always gets it. It stays unset when
    // applySchedulePool is never reached, as on early return or error.
    val ready = Ref.BooleanRef()
    try {
        controller.host.warmShellCaches(device)
        val pool = controller.host.requestSchedulePool(device)
        // flags may be null; later steps then fall back to values from pool or to zeros instead of
        // failing.
        val flags = controller.host.requestAutomationFlags(device)
        val alive = DialogSessionGate.isAlive(DialogSessionGate.Kind.SINGLE, session)
        // The session and dialog are checked only after all three device requests finish, so a
        // dialog closed or reopened meanwhile gets no state or UI writes. The finally block still
        // runs finishLoadIfAlive.
        if (!alive || !dialog.isShowing) return
        // A null pool marks the device unavailable on Main, and the return still passes through
        // the finally block.
        if (pool == null) {
            withContext(Dispatchers.Main) {
                markDeviceUnavailable(
                    controller, tvSocketTitleLine1, tvSocketTitleLine2,
                    device, deviceAvailable, currentSocket
                )
            }
            return
        }
        deviceAvailable.element = true
        // This keeps the pool's own odnRasp, while the per-socket lists below may come from flags
        // instead.
        odnRaspArray.element = pool.odnRasp
        val socketCount = controller.host.currentSocketCount
        // flags.odnRasp wins only when it is non-empty, so flags with odnRasp = [] still use
        // pool.odnRasp.
        val odnRaspList =
            if (flags != null && flags.odnRasp.isNotEmpty()) flags.odnRasp else pool.odnRasp
        // Clearing first keeps list index idx equal to socket idx; without it a repeated load
        // would append after the old entries.
        odnRaspLocal.clear()
        odnRaspOriginal.clear()
        odnEvtLocal.clear()
        odnEvtOriginal.clear()
        odnSirLocal.clear()
        odnSirOriginal.clear()
        singleDraftShownForSocket.clear()
        actBaseline.element = flags?.actFlags
        // The second row of actFlags.sir is read as one siren bit per socket, and a missing row
        // gives 0 for every socket.
        val sirraFromAct = flags?.actFlags?.sir?.getOrNull(1) ?: emptyList()
        for (idx in 0 until socketCount) {
            // Missing entries become 0, so 4 sockets with a 2-entry list give [a, b, 0, 0].
            val rasp = odnRaspList.getOrNull(idx) ?: 0
            odnRaspLocal.add(rasp)
            odnRaspOriginal.add(rasp)
            val evtVal = flags?.odnEvt?.getOrNull(idx) ?: 0
            // Only 1 counts as set: 2 or -1 both become 0.
            val evtBit = if (evtVal == 1) 1 else 0
            odnEvtLocal.add(evtBit)
            odnEvtOriginal.add(odnEvtLocal[idx])
            val sirraBit = sirraFromAct.getOrNull(idx) ?: 0
            odnSirLocal.add(sirraBit)
            odnSirOriginal.add(sirraBit)
            // This set uses 1-based socket numbers, unlike the 0-based lists, so idx 0 with rasp 2
            // adds 1.
            if (rasp == 1 || rasp == 2) singleDraftShownForSocket.add(idx + 1)
        }
        if (flags != null) {
            flagsSnapshot.element = flags
            // odnRasp and odnEvt come from the normalised originals, copied with toList, so later
            // edits to the local lists leave the baseline unchanged.
            flagsBaseline.element = AutomationFlagsWwPatch.Baseline(
                tempEn = flags.tempEn,
                vlagaEn = flags.vlagaEn,
                svetEn = flags.svetEn,
                tempEvt = flags.tempEvt,
                vlagaEvt = flags.vlagaEvt,
                svetEvt = flags.svetEvt,
                odnRasp = odnRaspOriginal.toList(),
                rozRasp = flags.rozRasp,
                ddvigEn = flags.ddvigEn,
                ddvigEvt = flags.ddvigEvt,
                rozEvt = flags.rozEvt,
                odnEvt = odnEvtOriginal.toList(),
                groups = flags.groups
            )
        } else {
            // Without flags, every enable list is zero and rozRasp is fitted to socketCount, so
            // pool.rozRasp [1] with 3 sockets gives [1, 0, 0].
            val z = List(socketCount) { 0 }
            val rozRasp = (0 until socketCount).map { pool.rozRasp.getOrNull(it) ?: 0 }
            flagsSnapshot.element = AutomationRRResponse(
                tempEn = z,
                vlagaEn = z,
                svetEn = z,
                ddvigEn = z,
                odnRasp = odnRaspOriginal.toList(),
                rozRasp = rozRasp,
                odnEvt = odnEvtOriginal.toList()
            )
            flagsBaseline.element = AutomationFlagsWwPatch.Baseline(
                tempEn = z,
                vlagaEn = z,
                svetEn = z,
                odnRasp = odnRaspOriginal.toList(),
                rozRasp = rozRasp,
                odnEvt = odnEvtOriginal.toList()
            )
        }
        // Channels are numbered from 1 here, matching the perSocket keys.
        for (ch in 1..socketCount) {
            val periods = pool.periodsForChannel(ch)
            // The list is reused if present and reset to the default triple, so periods from a
            // previous load do not linger; periods past the 25th are dropped.
            val list = perSocket.getOrPut(ch) { MutableList(25) { Triple("00:00", "00:00", 0x7F) } }
            for (i in list.indices) list[i] = Triple("00:00", "00:00", 0x7F)
            for (i in 0 until minOf(periods.size, 25)) {
                val p = periods[i]
                list[i] = Triple(
                    TimeUtils.intToTime(p.startTime),
                    TimeUtils.intToTime(p.endTime),
                    p.daysMask
                )
            }
            // This seeds the single-time start, end and days mask for this channel from pool,
            // using the defaults where the pool gives none.
            SingleTimeDialogController.applySingleTimeFromPool(
                defaultStartTime, defaultEndTime,
                singleTimeStartPerSocket, singleTimeEndPerSocket, singleTimeDaysMaskPerSocket,
                ch, pool
            )
        }
        // ready is passed in so applySchedulePool can mark the load as complete for
        // finishLoadIfAlive.
        withContext(Dispatchers.Main) {
            applySchedulePool(
                session, dialog, controller, flags, pool, selectorBar, focusSocket,
                rebuildRowsRef, ready, tvSocketTitleLine1, tvSocketTitleLine2,
                device, deviceAvailable, currentSocket, odnRaspLocal, odnEvtLocal,
                odnSirLocal, flagsBar, onConnectChecked, onNotifyChecked, onSirenChecked
            )
        }
    } catch (e: Exception) {
        // Any failure in the requests or in seeding is reported on Main instead of propagating.
        withContext(Dispatchers.Main) { reportScheduleLoadError(controller, e) }
    } finally {
        // NonCancellable, so a cancelled load still finishes the dialog.
        withContext(NonCancellable + Dispatchers.Main) {
            finishLoadIfAlive(session, dialog, shell, ready)
        }
    }
}
