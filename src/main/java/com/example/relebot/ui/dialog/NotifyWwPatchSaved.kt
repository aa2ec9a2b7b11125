/*
 * Runs after a WW patch is saved and decides whether the network mode changed. If it did, it
 * offers a mode-switch dialog whose action joins the given network and opens the Wi-Fi settings.
 * The saved message is logged in every case.
 */
package com.example.relebot.ui.dialog

import com.example.relebot.domain.model.WifiMode
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch

internal fun notifyWwPatchSaved(
    patch: DeviceSettingsWwPatch.Result,
    needsWifiModeTransition: Boolean,
    mode: WifiMode,
    staSsid: String,
    controller: DeviceSettingsDialogController,
    staSsidTrim: String,
    staPassFinal: String
) {
    // A mode change is assumed if the network body has any entries, the device body has an "at"
    // key, or the caller requested a transition.
    val switchedMode = patch.networkBody.length() > 0 || patch.deviceBody.has("at") || needsWifiModeTransition
    if (switchedMode) {
        if (mode == WifiMode.CLIENT) {
            // An empty SSID is replaced by a placeholder name in the client-mode dialog only.
            val wifiName = staSsid.ifEmpty { "неизвестная сеть" }
            controller.wifiHelper.showStaModeSwitchDialog(staSsidTrim, wifiName, staPassFinal) {
                controller.wifiHelper.connectToWifiNetwork(staSsidTrim, staPassFinal)
                controller.wifiHelper.openWifiSettings()
            }
        } else {
            controller.wifiHelper.showApModeSwitchDialog(staSsidTrim, staSsidTrim, staPassFinal) {
                controller.wifiHelper.connectToWifiNetwork(staSsidTrim, staPassFinal)
                controller.wifiHelper.openWifiSettings()
            }
        }
    }
    controller.host.addLogMessage("WW patch сохранён.")
}
