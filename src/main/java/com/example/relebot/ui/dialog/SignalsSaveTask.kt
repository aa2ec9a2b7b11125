/*
 * Saves the signals dialog: it builds the dry-contact write from the channel states and sends it
 * together with automation flags copied unchanged from the loaded baseline. A separate sir_c patch
 * follows only after that write succeeds. Results are applied only while the dialog session is
 * alive and the dialog is showing. Success closes the dialog, and failure marks the device
 * unavailable and refreshes the title.
 */
package com.example.relebot.ui.dialog

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сохранение сигналов: пишет флаги автоматики поверх baseline вместе с
 * сухими контактами; на успех шлёт patch sir_c (только если менялось),
 * обновляет индикаторы и закрывает диалог; при неудаче помечает устройство
 * недоступным, обновляет заголовок и сообщает об ошибке.
 */
internal class SignalsSaveTask(
    private val channels: List<SignalsDialogController.ChannelState>,
    private val controller: SignalsDialogController,
    private val flagsBaseline: Ref.ObjectRef<AutomationFlagsWwPatch.Baseline?>,
    private val device: Device,
    private val session: Long,
    private val dialog: AlertDialog,
    private val deviceAvailable: Ref.BooleanRef,
    private val progressBar: LinearProgressIndicator,
    private val socketCount: Ref.IntRef,
    private val shell: SocketDialogShell,
    private val currentSocket: Ref.IntRef,
) {
    suspend fun run() {
        try {
            val write = SignalsDialogController.collectWrite(channels, socketCount)
            val actPatch = JSONObject()
            val sirCArr = JSONArray()
            // The first three channels each map their sir flag to 1 or 0, so channels must hold at
            // least three entries.
            for (i in 0 until 3) sirCArr.put(if (channels[i].sir) 1 else 0)
            // Without an act baseline the comparison is against all zeros, so [0,1,0] counts as
            // changed while [0,0,0] does not.
            val sirCBase = controller.actBaseline?.sirC ?: List(3) { 0 }
            val sirCChanged = (0 until 3).any { sirCArr.optInt(it) != sirCBase[it] }
            if (sirCChanged) actPatch.put("sir_c", sirCArr)

            val fb = flagsBaseline.element
            // Without a flags baseline nothing is sent, and the save is treated as failed.
            val saved = if (fb == null) false else {
                controller.host.sendAutomationRWFromArrays(
                    device = device,
                    tempEn = fb.tempEn, vlagaEn = fb.vlagaEn, svetEn = fb.svetEn,
                    odnRasp = fb.odnRasp, rozRasp = fb.rozRasp,
                    flagsBaseline = fb,
                    tempEvt = fb.tempEvt, vlagaEvt = fb.vlagaEvt, svetEvt = fb.svetEvt,
                    ddvigEn = fb.ddvigEn, rozEvt = fb.rozEvt, odnEvt = fb.odnEvt,
                    contacts = write,
                )
            }
            val alive = DialogSessionGate.isAlive(DialogSessionGate.Kind.SIGNALS, session)
            // A closed or superseded dialog returns silently, skipping both the success handling
            // and the failure handling.
            if (!alive || !dialog.isShowing) return
            if (saved) {
                // An empty patch means sir_c matched the baseline, so no patch is sent.
                if (actPatch.length() > 0) controller.host.sendAutomationActPatch(device, actPatch)
                controller.host.updateAutomationIndicators(
                    device = device, contactEn = write.en,
                )
                controller.host.addLogMessage("Настройки сигналов сохранены")
                dialog.dismiss()
            } else {
                deviceAvailable.element = false
                SignalsDialogController.updateTitle(controller, shell, device, deviceAvailable, currentSocket)
                controller.host.addLogMessage("Сохранить сигналы не удалось")
                controller.host.showDeviceSaveFailed(device)
            }
        } finally {
            // This runs on exceptions and on the early return too, so the progress bar never stays
            // visible.
            progressBar.visibility = View.GONE
        }
    }
}
