/*
 * Loads a device's IR remote settings and shows them in the setup dialog, with a progress bar
 * visible while it works. The controller fetches the code map, the shared ref receives it, and
 * bindHeader redraws the header views on the main thread. A null result or an exception writes a
 * status text and a log message instead. The finally block hides the progress bar even if the
 * coroutine is cancelled.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.example.relebot.Device
import com.example.relebot.command.rethrowIfCancellation
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun loadIrSettings(
    pbIrRead: LinearProgressIndicator?,
    controller: IrRemoteSetupDialogController,
    device: Device,
    currentIrCodes: Ref.ObjectRef<Map<Int, String>?>,
    tvIrTitle: TextView,
    irButtonNumber: Ref.IntRef,
    tvButtonInfo: TextView,
    tvCurrentCode: TextView,
    pendingReads: Map<Int, String>,
    tvReadCode: TextView,
    tvReadStatus: TextView,
    pickButtons: List<Pair<Int, Button>>
) {
    // A null pbIrRead throws here, before the try, so the finally block does not run.
    pbIrRead!!.visibility = View.VISIBLE
    try {
        try {
            val settings = controller.requestIrSettings(device)
            // A null result is treated as a failed load, not as an empty map.
            if (settings != null) {
                // The ref is filled before switching threads because bindHeader receives the ref,
                // not the map.
                currentIrCodes.element = settings
                withContext(Dispatchers.Main) {
                    controller.bindHeader(
                        tvIrTitle, irButtonNumber, tvButtonInfo, tvCurrentCode,
                        currentIrCodes, pendingReads, tvReadCode, tvReadStatus, pickButtons
                    )
                }
            } else {
                withContext(Dispatchers.Main) {
                    tvCurrentCode.text = "Не задан"
                    controller.host.addLogMessage("Не удалось загрузить настройки IR пульта")
                }
            }
        } catch (e: Exception) {
            // Cancellation is passed on so that it is not reported as a load error; other
            // exceptions stop here and are not rethrown.
            e.rethrowIfCancellation()
            withContext(Dispatchers.Main) {
                tvCurrentCode.text = "Ошибка загрузки"
                controller.host.addLogMessage("Ошибка при загрузке настроек IR: ${e.message}")
            }
        }
    } finally {
        // NonCancellable lets the switch to Main still run after cancellation; without it
        // withContext would throw and the bar would stay visible.
        withContext(NonCancellable + Dispatchers.Main) {
            pbIrRead!!.visibility = View.GONE
        }
    }
}
