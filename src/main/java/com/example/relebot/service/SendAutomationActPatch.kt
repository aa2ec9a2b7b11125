package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.parser.DeviceResponseParser
import org.json.JSONObject

internal suspend fun AutomationService.sendAutomationActPatchWork(
    actPatch: JSONObject,
    device: Device
): Boolean {
    return try {
        // An empty patch counts as success without contacting the device or touching the cache.
        if (actPatch.length() == 0) return true

        val request = CommandFactory.wwCommand(
            device = device,
            body = actPatch
        )
        val response = runner.execute(
            device = device,
            cmdRequest = request,
            timeoutMs = 5000
        )
        val success = DeviceResponseParser.isWriteSuccess(response.rawResponse)
        // The cache changes only after the device confirms the write; cached fields not in the
        // patch are kept.
        if (success) {
            val deviceIdentity = device.commandIdentity()
            // Merge the written fields into the cached RR response
            runner.updateCachedResponse(CommandCacheKeys.automationRr(deviceIdentity)) { obj ->
                actPatch.keys().forEach { key ->
                    obj.put(key, actPatch.get(key))
                }
            }
        }
        success
    } catch (e: Exception) {
        // Any exception is reported as false, the same as a rejected write.
        logger.logError(device.name, device.ip, "Ошибка при отправке WW (ACT): ${e.message}")
        false
    }
}
