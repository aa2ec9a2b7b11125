package com.example.relebot.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * REST-обёртка для /device/command (без polling).
 */
object ApiCommandRepository {

    /**
     * One request and no status polling. It runs on Dispatchers.IO, so callers may use any
     * dispatcher.
     */
    suspend fun sendCommandViaApiNoPolling(
        bearer: String,
        deviceId: String,
        deviceCommand: Map<String, Any?>
    ): CommandResponse = withContext(Dispatchers.IO) {
        ApiClient.service.sendCommand(bearer, CommandRequest(deviceId, deviceCommand))
    }
}
