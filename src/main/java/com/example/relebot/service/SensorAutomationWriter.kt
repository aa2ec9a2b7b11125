/*
 * Writes sensor automation settings to a device by building WW command chunks from the per-socket
 * enable flags, channel settings, combine values, event lists and optional baseline, then sending
 * the chunks in order. Each request uses the device returned by the previous call, and sending
 * stops at the first response that does not count as a write success. Only when every chunk
 * succeeds are the shell caches patched and the chunks merged into the cached automation response.
 * Any exception is logged and reported as failure with the original device.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.protocol.AutomationSensorsWwPatch
import org.json.JSONObject

internal class SensorAutomationWriter(
    private val tempEn: List<Int>,
    private val vlagaEn: List<Int>,
    private val svetEn: List<Int>,
    private val sensorCombine: List<Int>,
    private val temp: SensorChannelWrite,
    private val vlaga: SensorChannelWrite,
    private val svet: SensorChannelWrite,
    private val baseline: AutomationDrResponse?,
    private val tempEvt: List<Int>,
    private val vlagaEvt: List<Int>,
    private val svetEvt: List<Int>,
    private val device: Device,
    private val service: AutomationService
) {
    suspend fun run(): CommandResult<Boolean> {
        var lastDevice = device
        var lastRaw: String? = null
        return try {
            // The socket count is the longest enable list, capped by sensorCombine's size; for
            // example, enable lists of 4, 2 and 3 with a sensorCombine of 3 give 3 sockets.
            val chunks = AutomationSensorsWwPatch.buildChunks(
                socketCount = minOf(
                    maxOf(tempEn.size, vlagaEn.size, svetEn.size),
                    sensorCombine.size
                ),
                tempEn = tempEn,
                vlagaEn = vlagaEn,
                svetEn = svetEn,
                sensorCombine = sensorCombine,
                temp = temp,
                vlaga = vlaga,
                svet = svet,
                baseline = baseline,
                tempEvt = tempEvt,
                vlagaEvt = vlagaEvt,
                svetEvt = svetEvt
            )
            // With no chunks nothing is sent, and the result is success with a null raw response.
            if (chunks.isEmpty()) return CommandResult(true, null, device)
            for (chunk in chunks) {
                // lastDevice carries the device state from each response into the next request.
                val request = CommandFactory.wwCommand(lastDevice, chunk)
                val result = service.runner.execute(lastDevice, request, 5000L, false)
                lastDevice = result.device
                lastRaw = result.rawResponse
                if (!DeviceResponseParser.isWriteSuccess(result.rawResponse)) {
                    // A null response is not logged, but it still ends the run as a failure.
                    if (result.rawResponse != null) {
                        service.logger.logError(
                            device.name,
                            device.ip,
                            "WW (датчики): ${DeviceResponseParser.errorText(result.rawResponse)}"
                        )
                    }
                    // Chunks sent before this one stay written on the device, and the caches are
                    // left untouched.
                    return CommandResult(false, lastRaw, lastDevice)
                }
            }
            val identity = device.commandIdentity()
            service.runner.patchShellCaches(identity, lastRaw)
            // Merge every written chunk into the cached automation response
            service.runner.updateCachedResponse(CommandCacheKeys.automationDr(identity)) { memory ->
                for (chunk in chunks) {
                    val keys = chunk.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // When two chunks share a key, the later chunk's value wins.
                        memory.put(key, chunk[key])
                    }
                }
            }
            CommandResult(true, lastRaw, lastDevice)
        } catch (error: Exception) {
            service.logger.logError(
                device.name,
                device.ip,
                "Ошибка при отправке WW (датчики): ${error.message}"
            )
            // Even when some chunks were already sent, this path returns a null raw response and
            // the original device.
            CommandResult(false, null, device)
        }
    }
}
