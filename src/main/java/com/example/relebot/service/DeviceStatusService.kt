/*
 * Sends status and outlet-switch commands to a device on the IO dispatcher and wraps each outcome
 * in a CommandResult. Each call builds a command through CommandFactory, executes it with the
 * runner, then parses the raw reply. A missing reply or a caught exception yields a result with
 * null data and null raw text, carrying the original device. Successful replies and caught errors
 * both go to the logger.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.DeviceStatus
import com.example.relebot.domain.model.RozResult
import com.example.relebot.domain.parser.RozParser
import com.example.relebot.domain.parser.StatusParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceStatusService(
    private val runner: DeviceCommandRunner,
    private val logger: CommandLogger,
    private val timeProvider: () -> Long = { System.currentTimeMillis() / 1000L } // секунды UNIX
) {
    suspend fun requestStatus(device: Device): CommandResult<DeviceStatus> = withContext(Dispatchers.IO) {
        try {
            val timestamp = timeProvider()
            val command = CommandFactory.rwStatusCommand(device, timestamp)
            val result = runner.execute(device, command)
            // A null reply returns an empty result without logging anything.
            val raw = result.rawResponse ?: return@withContext CommandResult(null, null, device)
            logger.logReceived(device.name, device.ip, raw)
            // API devices use parseStatusJson, all others use fromJson.
            val status = if (device.isApi) StatusParser.parseStatusJson(raw) else StatusParser.fromJson(raw)
            // Carries the device reported by the runner's result, not the device that was passed
            // in.
            return@withContext CommandResult(status, raw, result.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при запросе статуса: ${e.message}")
        }
        // Reached only after an exception has been caught and logged.
        CommandResult(null, null, device)
    }

    suspend fun sendRozCommand(device: Device, index: Int, isOn: Boolean): CommandResult<RozResult> {
        // Converts the zero-based index to a one-based channel, so index 0 with isOn true becomes
        // the pair (1, 1).
        return sendRozBatchCommand(device, listOf((index + 1) to if (isOn) 1 else 0))
    }

    suspend fun sendRozBatchCommand(device: Device, channels: List<Pair<Int, Int>>): CommandResult<RozResult> = withContext(Dispatchers.IO) {
        // An empty channel list returns at once and never contacts the device.
        if (channels.isEmpty()) {
            return@withContext CommandResult(null, null, device)
        }
        try {
            val command = CommandFactory.rwMvBatchCommand(device, channels)
            val result = runner.execute(device, command)
            val raw = result.rawResponse ?: return@withContext CommandResult(null, null, device)
            val parsed = RozParser.parse(raw)
            // A reply that fails to parse is not logged but is still returned as raw text with
            // null data.
            if (parsed != null) {
                // Логируем только успешный результат
                logger.logReceived(device.name, device.ip, raw)
            }
            return@withContext CommandResult(parsed, raw, result.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при переключении розеток: ${e.message}")
            return@withContext CommandResult(null, null, device)
        }
    }

}
