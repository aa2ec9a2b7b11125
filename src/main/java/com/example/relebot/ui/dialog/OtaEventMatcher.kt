/*
 * Decides whether a bus result is the final outcome of this OTA session.
 */
package com.example.relebot.ui.dialog

import com.example.relebot.Device
import com.example.relebot.service.OtaResultBus

class OtaEventMatcher(
    private val sessionId: String,
    private val controller: FirmwareOtaController,
    private val device: Device,
) {

    /**
     * Only ota_done and ota_failed pass; an ota_written result with the same session still returns
     * false.
     */
    fun matches(result: OtaResultBus.Result): Boolean {
        val isTerminal = result.type == "ota_done" || result.type == "ota_failed"
        if (!isTerminal) return false
        // An exact session match wins; otherwise the result must carry no session and its device
        // id must match the device.
        if (result.session == sessionId) return true
        // Events without a session are attributed by device id
        return result.session.isNullOrBlank() &&
            controller.matchesOtaDevice(device, result.deviceId)
    }
}
