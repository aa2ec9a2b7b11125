/*
 * Sends the picked time zone to the device through the host. If that succeeds, it updates the
 * shown value, rebinds the dialog state with the new tz and logs the formatted offset. If it
 * fails, it only logs a failure.
 */
package com.example.relebot.ui.dialog

import android.view.View
import com.example.relebot.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyTzPicked(
    controller: DeviceSettingsDialogController,
    device: Device,
    picked: Int,
    view: View
) {
    val ok = controller.host.sendDeviceTz(device, picked)
    // View updates and rebinding run on the main dispatcher once the send result is known.
    withContext(Dispatchers.Main) {
        if (ok) {
            controller.updateTzValue(view, picked)
            // Without a stored dialog state, only the tz text changes.
            controller.dialogState(view)?.let { state ->
                controller.bindDialogState(
                    view,
                    state.copy(
                        bundle = state.bundle.copy(
                            device = state.bundle.device.copy(tz = picked)
                        )
                    )
                )
            }
            controller.host.addLogMessage("Пояс устройства сохранён: ${controller.formatTzMinutes(picked)}")
        } else {
            controller.host.addLogMessage("Не удалось сохранить пояс устройства")
        }
    }
}
