/*
 * Loads a device's automation measurement settings once when the measurements dialog opens and
 * writes them into the dialog's shared state. invoke runs off the main thread. It asks
 * controller.host for the DR snapshot and the act flags, rebuilds the per-socket sensor slots and
 * combine modes, copies the enable, event and siren flags into the slots, and hands each kind's
 * settings to loadRulesFromSettings. The Ref holders and lists passed in are shared with the
 * caller, so the values written here are what the dialog and its lambdas read later. Main-thread
 * work is limited to the title update or showFocusedSocketContent, and finishInitialLoadIfAlive
 * runs last on every path.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.SensorCombineMode
import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.protocol.AutomationActFlags

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Mutable inputs arrive as Ref holders or lists, so every write made here is visible to whoever
 * built this object.
 */
internal class AutomationMeasurementsInitialLoad(
    private val actBaseline: Ref.ObjectRef<AutomationActFlags.State?>,
    private val controller: AutomationMeasurementsDialogController,
    private val device: Device,
    private val session: Long,
    private val dialog: AlertDialog,
    private val socketCount: Ref.IntRef,
    private val socketTypeSlots: MutableList<MutableList<SensorTypeSlot>>,
    private val sensorCombineModes: MutableList<SensorCombineMode>,
    private val deviceAvailable: Ref.BooleanRef,
    private val baselineDr: Ref.ObjectRef<AutomationDrResponse?>,
    private val automationRRResponse: Ref.ObjectRef<AutomationRRResponse?>,
    private val focusSocket: Int,
    private val currentSocket: Ref.IntRef,
    private val selectorBar: SocketSelectorBar,
    private val rebuildContentForSocketRef: Ref.ObjectRef<((Int) -> Unit)?>,
    private val view: View,
    private val shell: SocketDialogShell,
    private val tvSocketTitleLine1: TextView,
    private val tvSocketTitleLine2: TextView,
) {
    suspend operator fun invoke() {
        // Set to true only after showFocusedSocketContent returns, so the early return, the
        // unavailable path and any exception all reach Finish with false.
        val contentShown = Ref.BooleanRef()
        try {
            // Warm the host's shell caches before reading the automation state.
            controller.host.warmShellCaches(device)
            // A null DR result is treated below as the device being unavailable; the act flags are
            // stored even if the dialog has since closed.
            val dr = controller.host.requestAutomationDRAll(device)
            actBaseline.element = controller.host.requestAutomationFlags(device)?.actFlags
            // Both checks are needed, because a newer session or a dismissed dialog leaves the
            // fetched data with nothing to fill.
            if (!DialogSessionGate.isAlive(DialogSessionGate.Kind.MEASUREMENTS, session) || !dialog.isShowing) {
                // The finally block still finishes the dialog on the main thread.
                return
            }

            // rozCount wins when positive, else the size of a non-empty odnRasp, else the host's
            // current count; e.g. rozCount 0 with three odnRasp entries gives 3, and rozCount 8 is
            // capped to 5 below.
            val socketCountFromResponse = dr?.rozCount?.takeIf { it > 0 } ?: dr?.odnRasp?.takeIf { it.isNotEmpty() }?.size
            socketCount.element = socketCountFromResponse ?: controller.host.currentSocketCount
            socketCount.element = minOf(socketCount.element, 5)
            // Both lists are rebuilt from scratch so each index matches a socket; slots are
            // created even when dr is null, with all flags false.
            socketTypeSlots.clear()
            sensorCombineModes.clear()
            for (s in 0 until socketCount.element) {
                // The order TEMP, HUM, LIGHT is what indices 0, 1 and 2 refer to in the flag loop
                // below.
                socketTypeSlots.add(
                    listOf(
                        SensorTypeSlot(SensorKind.TEMP, false, rules = mutableListOf()),
                        SensorTypeSlot(SensorKind.HUM, false, rules = mutableListOf()),
                        SensorTypeSlot(SensorKind.LIGHT, false, rules = mutableListOf()),
                    ).toMutableList(),
                )
                // Only a sensorCombine value of 1 selects OR; any other value, a short list or a
                // null dr gives AND.
                sensorCombineModes.add(
                    if (dr?.sensorCombine?.getOrNull(s) == 1) SensorCombineMode.OR else SensorCombineMode.AND,
                )
            }
            // When dr is null only the title is refreshed, with deviceAvailable false, and
            // contentShown stays false.
            deviceAvailable.element = dr != null
            if (dr == null) {
                withContext(Dispatchers.Main) {
                    updateMeasurementsTitleIfAlive(session, dialog) {
                        controller.updateMeasurementsTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
                    }
                }
            } else {
                baselineDr.element = dr
                automationRRResponse.element = dr.toRrResponse()
                val kindSettings = listOf(
                    SensorKind.TEMP to dr.temp,
                    SensorKind.HUM to dr.vlaga,
                    SensorKind.LIGHT to dr.svet,
                )
                for (s in 0 until socketCount.element) {
                    val slots = socketTypeSlots.getOrNull(s) ?: continue
                    // Per-socket arrays shorter than socketCount read as 0, which leaves the flag
                    // off; e.g. tempEn of [1] with two sockets enables only socket 0.
                    slots[0].automationEnabled = (dr.tempEn.getOrNull(s) ?: 0) == 1
                    slots[1].automationEnabled = (dr.vlagaEn.getOrNull(s) ?: 0) == 1
                    slots[2].automationEnabled = (dr.svetEn.getOrNull(s) ?: 0) == 1
                    slots[0].eventEnabled = (dr.tempEvt.getOrNull(s) ?: 0) == 1
                    slots[1].eventEnabled = (dr.vlagaEvt.getOrNull(s) ?: 0) == 1
                    slots[2].eventEnabled = (dr.svetEvt.getOrNull(s) ?: 0) == 1
                    // Siren flags come from rows 3, 4 and 5 of the sir table, one row per slot; a
                    // null baseline or a missing row or column gives false.
                    slots[0].sirenEnabled = actBaseline.element?.sir?.getOrNull(3)?.getOrNull(s) == 1
                    slots[1].sirenEnabled = actBaseline.element?.sir?.getOrNull(4)?.getOrNull(s) == 1
                    slots[2].sirenEnabled = actBaseline.element?.sir?.getOrNull(5)?.getOrNull(s) == 1
                }
                // A kind whose settings are null is skipped, so its slots keep the empty rule
                // lists created above.
                for ((kind, settings) in kindSettings) {
                    if (settings != null) {
                        loadRulesFromSettings(
                            settings,
                            socketCount.element,
                            socketTypeSlots,
                            kind,
                        )
                    }
                }
                withContext(Dispatchers.Main) {
                    // The lambdas read currentSocket, automationRRResponse and socketCount through
                    // their Refs each time they run, so later changes are picked up.
                    showFocusedSocketContent(
                        session = session,
                        dialog = dialog,
                        focusSocket = focusSocket,
                        socketCount = socketCount,
                        currentSocket = currentSocket,
                        selectorBar = selectorBar,
                        rebuildContentForSocketRef = rebuildContentForSocketRef,
                        swipeHelper = controller.swipeHelper,
                        view = view,
                        shell = shell,
                        updateMeasurementsTitle = {
                            controller.updateMeasurementsTitle(tvSocketTitleLine1, tvSocketTitleLine2, device, deviceAvailable, currentSocket)
                        },
                        refreshSelectorBar = {
                            controller.refreshSelectorBar(
                                selectorBar, automationRRResponse.element, socketTypeSlots, socketCount.element, currentSocket.element
                            )
                        },
                    )
                }
                contentShown.element = true
            }
        } finally {
            // NonCancellable, so a cancelled load still finishes the dialog.
            withContext(NonCancellable + Dispatchers.Main) {
                finishInitialLoadIfAlive(
                    session = session,
                    dialog = dialog,
                    shell = shell,
                    ready = contentShown,
                )
            }
        }
    }
}
