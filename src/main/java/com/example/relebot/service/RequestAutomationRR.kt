package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.command.rethrowIfCancellation
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.parser.AutomationParser
import org.json.JSONObject

/**
 * Reads the meta, flg and liv fields; every failure but cancellation gives a result with null data
 * instead of throwing.
 */
internal suspend fun AutomationService.requestAutomationRRWork(
    device: Device
): CommandResult<AutomationRRResponse?> {
    return try {
        val deviceIdentity = device.commandIdentity()
        val cacheKey = CommandCacheKeys.automationRr(deviceIdentity)
        val request = CommandFactory.rrrCommand(
            device = device,
            blocks = listOf("meta", "flg", "liv")
        )

        val response = runner.execute(
            device = device,
            cmdRequest = request,
            responseCacheKey = cacheKey
        )

        // An empty or unreadable answer must not stay in the cache
        val rawResponse = response.rawResponse
        if (rawResponse == null) {
            runner.forceNextCacheRefresh(cacheKey)
            return CommandResult(null, null, device)
        }

        // Text that is not JSON is still returned raw, so the caller can see what the device sent.
        val json = runCatching { JSONObject(rawResponse) }.getOrNull()
        if (json == null) {
            runner.forceNextCacheRefresh(cacheKey)
            return CommandResult(null, rawResponse, response.device)
        }

        val parsed = AutomationParser.parseRr(json)
        // A JSON answer the parser rejects is also returned raw, but its cached copy is not
        // reused.
        if (parsed == null) {
            runner.forceNextCacheRefresh(cacheKey)
        }
        CommandResult(parsed, rawResponse, response.device)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        logger.logError(device.name, device.ip, "Ошибка при запросе RRR (flags): ${e.message}")
        CommandResult(null, null, device)
    }
}
