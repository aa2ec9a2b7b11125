package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandExecutor
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.parser.DeviceParser
import com.example.relebot.udp.UdpInbound
import org.json.JSONObject

/**
 * Фасад выполнения конкретной команды устройству.
 *
 * Делегирует в [CommandExecutor], нормализует результат в [CommandResult] и предоставляет управление кэшами
 * (peek/invalidate/patch/update).
 *
 * @param commandExecutor Исполнитель команд (single-flight, кэши).
 */
class DeviceCommandRunner(private val commandExecutor: CommandExecutor) {

    /**
     * Выполняет произвольную команду устройству с нужной политикой кэширования и валидации.
     */
    suspend fun execute(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        timeoutMs: Long = CommandExecutor.DEFAULT_TIMEOUT_MS,
        useSingleFlight: Boolean = true,
        singleFlightKey: String? = null,
        responseCacheKey: String? = null,
        predicate: ((UdpInbound, JSONObject?) -> Boolean)? = null
    ): CommandResult<String> {
        // The call may return null, for example on timeout. The null case is handled below, not
        // thrown.
        val response = commandExecutor.execute(
            device = device,
            cmdRequest = cmdRequest,
            timeoutMs = timeoutMs,
            useSingleFlight = useSingleFlight,
            singleFlightKey = singleFlightKey,
            responseCacheKey = responseCacheKey,
            predicate = predicate
        )
        if (response == null) {
            // A missing response yields empty result fields and the device unchanged, so callers
            // must check for null rather than catch an error.
            return CommandResult(null, null, device)
        }
        // Every non-null response refreshes the device's protocol version. Callers should keep the
        // returned device instead of the one they passed in.
        val updatedDevice = DeviceParser.updateProtocolVersion(device, response)
        // The same response string fills both of the first two fields.
        return CommandResult(response, response, updatedDevice)
    }

    /** Возвращает кэш ответа по ключу, если доступен. */
    fun peekResponse(responseCacheKey: String): String? {
        return commandExecutor.peekCachedResponse(responseCacheKey)
    }

    /** Инвалидация кэша ответа по ключу. */
    fun invalidateResponseCache(responseCacheKey: String) {
        commandExecutor.invalidateResponseCache(responseCacheKey)
    }

    /** Сбрасывает локальные shell-кэши для устройства. */
    fun invalidateShellCache(deviceId: String) {
        commandExecutor.invalidateShellCache(deviceId)
    }

    /** Применяет дельту последнего результата к shell-кэшам. */
    fun patchShellCaches(deviceId: String, deltaJson: String?) {
        commandExecutor.patchShellCaches(deviceId, deltaJson)
    }

    /** Вручную обновляет кэш ответа по ключу. */
    fun updateCachedResponse(key: String, transform: (JSONObject) -> Unit): Boolean {
        return commandExecutor.updateCachedResponse(key, transform)
    }

    /** Принудительно заставляет следующий запрос по ключу пойти в сеть. */
    fun forceNextCacheRefresh(responseCacheKey: String) {
        commandExecutor.forceNextCacheRefresh(responseCacheKey)
    }
}
