package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.parser.DeviceResponseParser
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AutomationService.sendAutomationDWWork(
    type: AutomationType,
    device: Device,
    value: List<Int>,
    uslovie: List<Int>,
    action: List<Int>,
    gister: List<Int>
): CommandResult<Boolean> {
    return try {
        // This when must cover every AutomationType, so a new type needs its keys here.
        val keys = when (type) {
            AutomationType.TEMP -> listOf("tu", "tv", "ta", "tgi")
            AutomationType.VLAGA -> listOf("vu", "vv", "va", "vgi")
            AutomationType.SVET -> listOf("su", "sv", "sa", "sgi")
            AutomationType.DDVIG -> listOf("dv")
        }

        val stateJson = JSONObject()
        // DDVIG writes only value under dv; uslovie, action and gister are ignored.
        if (type == AutomationType.DDVIG) {
            stateJson.put("dv", JSONArray(value))
        } else {
            // Key positions are fixed: 0 uslovie, 1 value, 2 action, 3 gister, so TEMP sends tu,
            // tv, ta, tgi.
            stateJson.put(keys[0], JSONArray(uslovie))
            stateJson.put(keys[1], JSONArray(value))
            stateJson.put(keys[2], JSONArray(action))
            stateJson.put(keys[3], JSONArray(gister))
        }

        val request = CommandFactory.wwCommand(
            device = device,
            body = stateJson
        )
        val response = runner.execute(
            device = device,
            cmdRequest = request,
            timeoutMs = 5000
        )
        val success = DeviceResponseParser.isWriteSuccess(response.rawResponse)
        // Caches change only on a confirmed write; cached fields not in stateJson are kept.
        if (success) {
            runner.patchShellCaches(device.commandIdentity(), response.rawResponse)
            runner.updateCachedResponse(
                CommandCacheKeys.automationDr(device.commandIdentity())
            ) { obj ->
                stateJson.keys().forEach { key ->
                    obj.put(key, stateJson.get(key))
                }
            }
        } else if (response.rawResponse != null) {
            // A failed write with no raw answer is not logged here; only the device's error text
            // is.
            logger.logError(
                device.name,
                device.ip,
                "WW (датчики): ${DeviceResponseParser.errorText(response.rawResponse)}"
            )
        }
        CommandResult(success, response.rawResponse, response.device)
    } catch (e: Exception) {
        logger.logError(device.name, device.ip, "Ошибка при отправке WW (датчики): ${e.message}")
        CommandResult(false, null, device)
    }
}
