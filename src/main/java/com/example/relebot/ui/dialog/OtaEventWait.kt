/*
 * Suspends until the bus delivers the terminal OTA result for this session or device, then returns
 * it.
 */
package com.example.relebot.ui.dialog

import com.example.relebot.Device
import com.example.relebot.service.OtaResultBus
import kotlinx.coroutines.flow.first

class OtaEventWait(
    private val sessionId: String,
    private val controller: FirmwareOtaController,
    private val device: Device,
) {

    suspend fun await(): OtaResultBus.Result {
        val matcher = OtaEventMatcher(sessionId, controller, device)
        // first stops collecting after the first match and throws NoSuchElementException if the
        // flow completes without one.
        return OtaResultBus.events.first { matcher.matches(it) }
    }
}
