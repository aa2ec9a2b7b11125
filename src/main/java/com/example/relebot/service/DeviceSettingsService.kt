/*
 * Reads and writes a device's settings over two transports: an API path that goes through the
 * runner or the API repository, and a direct path that sends a WW command without waiting and then
 * waits for any reply. The full-settings read is one rrr request whose raw reply is cached in the
 * command executor under a per-device key. Every write path invalidates that same key when it gets
 * a reply or is accepted, and some timeout paths invalidate it too, so the next read goes back to
 * the device. Patch writes run in a fixed order, main blocks first and then channel names one at a
 * time, and they stop at the first failure. Exceptions are caught and returned as a CommandResult
 * with null value and raw.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandExecutor
import com.example.relebot.command.CommandFactory
import com.example.relebot.command.JsonMapConverter
import com.example.relebot.domain.model.DeviceSettingsBundle
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.parser.DeviceSettingsParser
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no cache of its own. The only shared state is the executor's response cache, which the
 * read and write methods reach through cacheKey.
 */
class DeviceSettingsService(
    private val runner: DeviceCommandRunner,
    private val commandExecutor: CommandExecutor,
    private val apiCommandRepository: ApiCommandRepository,
    private val logger: CommandLogger
) {
    /**
     * This is the only key for full settings, derived from the device's command identity. Peek,
     * request, forced refresh and invalidation all use it, so they must stay on this one function.
     */
    private fun cacheKey(device: Device): String =
        CommandCacheKeys.fullDeviceSettings(device.commandIdentity())

    /** Полная настройка из кэша; неразборчивый ответ помечает кэш на обновление. */
    fun peekFullDeviceSettings(device: Device): DeviceSettingsBundle? {
        // If nothing is cached, this returns null at once and forces no refresh.
        val key = cacheKey(device)
        val raw = commandExecutor.peekCachedResponse(key) ?: return null
        val result = DeviceSettingsParser.parseBundleFromRrr(raw)
        // A cached reply that does not parse returns null, and the executor is told to refresh
        // this key on the next request so the same bad reply is not read again.
        if (result == null) {
            commandExecutor.forceNextCacheRefresh(key)
        }
        return result
    }

    /**
     * Один rrr со всеми блоками настройки.
     */
    suspend fun requestFullDeviceSettings(
        device: Device,
        bypassCache: Boolean = false
    ): CommandResult<DeviceSettingsBundle> = withContext(Dispatchers.IO) {
        try {
            // With bypassCache, the next request is forced to refresh. Without it, a parseable
            // cached bundle is returned, and the cached raw is peeked a second time to go with it.
            val key = cacheKey(device)
            if (bypassCache) {
                commandExecutor.forceNextCacheRefresh(key)
            } else {
                peekFullDeviceSettings(device)?.let {
                    return@withContext CommandResult(it, commandExecutor.peekCachedResponse(key), device)
                }
            }

            // Asks for every settings block in a single rrr command, so one reply fills the whole
            // bundle.
            val command = CommandFactory.rrrCommand(device, DeviceSettingsParser.FULL_SETTINGS_BLOCKS)
            // The rrr-settings-full prefix keeps this single-flight key apart from other command
            // identities for the same device.
            val identity = "rrr-settings-full:${device.commandIdentity()}"
            // The caller's bypass was already turned into forceNextCacheRefresh above.
            // responseCacheKey stores the reply under the same key that peekFullDeviceSettings reads.
            val result = runner.execute(
                device = device,
                cmdRequest = command,
                singleFlightKey = identity,
                responseCacheKey = key
            )
            // A null reply is treated as a timeout. Forcing a refresh stops the next call from
            // reusing whatever the cache holds.
            val raw = result.rawResponse ?: run {
                commandExecutor.forceNextCacheRefresh(key)
                logger.logError(device.name, device.ip, "Таймаут при запросе настроек")
                return@withContext CommandResult(null, null, device)
            }
            // On a parse failure the raw reply is still returned so the caller can inspect it, and
            // the cache is marked for refresh.
            val bundle = DeviceSettingsParser.parseBundleFromRrr(raw) ?: run {
                commandExecutor.forceNextCacheRefresh(key)
                logger.logError(device.name, device.ip, "Не удалось распарсить настройки")
                return@withContext CommandResult(null, raw, device)
            }
            logger.logReceived(device.name, device.ip, raw)
            // Uses the device from the runner result rather than the argument; the error paths
            // return the argument.
            CommandResult(bundle, raw, result.device)
        } catch (e: Exception) {
            // Any exception also forces a refresh, using a freshly computed key because the one
            // inside try is out of scope here.
            commandExecutor.forceNextCacheRefresh(cacheKey(device))
            logger.logError(device.name, device.ip, "Ошибка при запросе настроек: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Returns only whether the send went out. The API path uses a no-polling send, so true means
     * the API accepted it. The direct path returns true right after sending and never waits for
     * the device.
     */
    suspend fun sendNetworkConfigWw(
        device: Device,
        configBlock: String,
        configBody: JSONObject
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            if (device.isApi) {
                // API devices without an apiDeviceId fall back to their name. Every API path below
                // does the same.
                val apiDeviceId = device.apiDeviceId ?: device.name
                // API commands are maps, so the JSON body is turned into a map under the config
                // block key, next to the WW envelope fields.
                val command = mapOf<String, Any?>(
                    "DevMsg" to "WW",
                    "name" to device.name,
                    "prot_v" to CommandFactory.PROTOCOL_VERSION,
                    configBlock to JsonMapConverter.jsonObjectToMap(configBody)
                )
                val accepted = apiCommandRepository.sendCommandViaApiNoPolling(
                    apiDeviceId, command, device.name
                )
                if (accepted) {
                    logger.log("API: WW ($configBlock) отправлен на $apiDeviceId")
                    invalidateSettingsCache(device)
                }
                accepted
            } else {
                // The direct command nests the body under its block name, so a body {"x":1} for
                // block B is sent as {"B":{"x":1}}.
                val wwBody = JSONObject().apply { put(configBlock, configBody) }
                commandExecutor.sendFireAndForget(device, CommandFactory.wwCommand(device, wwBody), false)
                logger.logSent(device.name, device.ip, "WW", configBlock)
                invalidateSettingsCache(device)
                true
            }
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка WW ($configBlock): ${e.message}")
            false
        }
    }

    /** Запись расширенных настроек: сначала основной патч, затем имена каналов по одному. */
    suspend fun sendSettingsWwPatch(
        device: Device,
        patch: DeviceSettingsWwPatch.Result
    ): CommandResult<String> = withContext(Dispatchers.IO) {
        // With nothing to write, no command is sent and the value is the marker string
        // "no_changes" with a null raw.
        if (!patch.hasChanges) {
            return@withContext CommandResult("no_changes", null, device)
        }
        try {
            // Holds the reply of the last write that succeeded, which becomes the final result.
            var lastRaw: String? = null

            // 1) Сеть / устройство
            val hasMain = (patch.networkBlock != null && patch.networkBody.length() > 0) ||
                patch.deviceBody.length() > 0
            // This test matches what sendMainPatch puts into its body: the network block only with
            // a name and a non-empty body, and cfg_d only when non-empty.
            if (hasMain) {
                val mainResult = sendMainPatch(device, patch)
                // A failed main write, including no reply at all, returns that result at once, and
                // no channel names are sent.
                if (!DeviceResponseParser.isWriteSuccess(mainResult.rawResponse)) {
                    return@withContext mainResult
                }
                lastRaw = mainResult.rawResponse
            }

            // 2) Имена каналов (ch + rn/cn) — отдельно
            val channelWrites = buildList {
                // All socket names (rn) are queued before all contact names (cn), each paired with
                // its block tag.
                patch.rozNameChanges.forEach { add(it to "rn") }
                patch.contactNameChanges.forEach { add(it to "cn") }
            }
            // Each name is a separate write. The first one that fails ends the loop, and the names
            // after it are not sent.
            for ((name, block) in channelWrites) {
                val r = sendChannelName(device, block, name)
                if (!DeviceResponseParser.isWriteSuccess(r.rawResponse)) {
                    return@withContext r
                }
                lastRaw = r.rawResponse
            }

            // Clearing a name is never sent; these channels are only listed in the log.
            val skippedInfo = patch.skippedRozClears.map { "розетка ${it.channel}" } +
                patch.skippedContactClears.map { "контакт ${it.channel}" }
            if (skippedInfo.isNotEmpty()) {
                logger.log(
                    "Очистка имён не отправляется (прошивка требует непустое имя): " +
                        "${skippedInfo.joinToString(", ")} — в EEPROM прежние"
                )
            }

            // If changes existed but nothing was sent, for example only skipped clears, lastRaw is
            // null and the result looks like the failure result.
            CommandResult(lastRaw, lastRaw, device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка WW patch: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Sends the network block and cfg_d together in one WW and sorts the outcome by the reply:
     * success, rejection or no reply.
     */
    private suspend fun sendMainPatch(
        device: Device,
        patch: DeviceSettingsWwPatch.Result
    ): CommandResult<String> = withContext(Dispatchers.IO) {
        try {
            // fullBody is used only by the direct branch; the API branch builds its own map from
            // the same parts.
            val fullBody = JSONObject()
            patch.networkBlock?.takeIf { patch.networkBody.length() > 0 }?.let {
                fullBody.put(it, patch.networkBody)
            }
            if (patch.deviceBody.length() > 0) {
                fullBody.put("cfg_d", patch.deviceBody)
            }

            if (device.isApi) {
                val apiDeviceId = device.apiDeviceId ?: device.name
                // Mutable because the network and cfg_d entries are added only when their bodies
                // are non-empty.
                val command = mutableMapOf<String, Any?>(
                    "DevMsg" to "WW",
                    "name" to device.name,
                    "prot_v" to CommandFactory.PROTOCOL_VERSION
                )
                patch.networkBlock?.takeIf { patch.networkBody.length() > 0 }?.let {
                    command[it] = JsonMapConverter.jsonObjectToMap(patch.networkBody)
                }
                if (patch.deviceBody.length() > 0) {
                    val cfgMap = JsonMapConverter.jsonObjectToMap(patch.deviceBody)
                    command["cfg_d"] = cfgMap
                    // Logs whether rn turned into a list and its size, so the converted cfg_d can
                    // be checked in the log.
                    val rnVal = cfgMap["rn"]
                    logger.log(
                        "API WW cfg_d keys=${cfgMap.keys.sorted()} rn=${rnVal is List<*>} " +
                            "rnSize=${(rnVal as? List<*>)?.size} cfgMap.rn=$rnVal"
                    )
                }
                val wwCommand = CommandFactory.apiCommand(apiDeviceId, command)
                logger.log("API WW json=${wwCommand.json}")
                // Only device and command are passed here. The read passes a single-flight key and
                // a response cache key, and this write passes neither.
                val result = runner.execute(
                    device = device,
                    cmdRequest = wwCommand
                )
                val raw = result.rawResponse
                // A success or a rejection reply both invalidate the settings cache; when no reply
                // came, the cache is left as it is.
                if (DeviceResponseParser.isWriteSuccess(raw)) {
                    logger.log("API: WW patch сохранён")
                    invalidateSettingsCache(device)
                    CommandResult(raw, raw, result.device)
                } else if (raw != null) {
                    logger.logError(device.name, device.ip, "WW patch отклонён: ${DeviceResponseParser.errorText(raw)}")
                    invalidateSettingsCache(device)
                    CommandResult(null, raw, device)
                } else {
                    logger.logError(device.name, device.ip, "WW patch: нет ответа")
                    CommandResult(null, null, device)
                }
            } else {
                val wwCommand = CommandFactory.wwCommand(device, fullBody)
                // The command is sent without waiting, and then any reply from the device within
                // 5000 ms is taken as the answer.
                commandExecutor.sendFireAndForget(device, wwCommand, false)
                // Builds the log label, such as "<network block>+cfg_d", listing only the blocks
                // that were sent.
                val blocks = buildList {
                    patch.networkBlock?.takeIf { patch.networkBody.length() > 0 }?.let { add(it) }
                    if (patch.deviceBody.length() > 0) add("cfg_d")
                }.joinToString("+")
                logger.logSent(device.name, device.ip, "WW", blocks)
                val raw = commandExecutor.awaitAnyResponse(device, timeoutMs = 5000)
                if (DeviceResponseParser.isWriteSuccess(raw)) {
                    logger.logReceived(device.name, device.ip, raw!!)
                    invalidateSettingsCache(device)
                    CommandResult(raw, raw, device)
                } else if (raw != null) {
                    logger.logReceived(device.name, device.ip, raw)
                    logger.logError(device.name, device.ip, "WW patch отклонён: ${DeviceResponseParser.errorText(raw)}")
                    invalidateSettingsCache(device)
                    CommandResult(null, raw, device)
                } else {
                    logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW")
                    CommandResult(null, null, device)
                }
            }
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка WW patch: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Writes one channel name as its own WW cfg_d with the same three outcomes as sendMainPatch.
     */
    private suspend fun sendChannelName(
        device: Device,
        block: String,
        change: DeviceSettingsWwPatch.ChannelNameChange
    ): CommandResult<String> = withContext(Dispatchers.IO) {
        try {
            // For channel 3, block rn and name "Hall" the body is {"ch":3,"rn":["Hall"]}. The name
            // is always sent as a one-element array.
            val cfgD = JSONObject().apply {
                put("ch", change.channel)
                put(block, JSONArray(listOf(change.name)))
            }
            if (device.isApi) {
                val apiDeviceId = device.apiDeviceId ?: device.name
                val command = mapOf<String, Any?>(
                    "DevMsg" to "WW",
                    "name" to device.name,
                    "prot_v" to CommandFactory.PROTOCOL_VERSION,
                    "cfg_d" to JsonMapConverter.jsonObjectToMap(cfgD)
                )
                logger.log("API WW cfg_d {ch=${change.channel}, $block=[${change.name}]}")
                val result = runner.execute(
                    device = device,
                    cmdRequest = CommandFactory.apiCommand(apiDeviceId, command)
                )
                val raw = result.rawResponse
                if (DeviceResponseParser.isWriteSuccess(raw)) {
                    logger.log("API: имя канала ${change.channel} сохранено ($block)")
                    invalidateSettingsCache(device)
                    CommandResult(raw, raw, result.device)
                } else if (raw != null) {
                    logger.logError(device.name, device.ip, "WW имя канала ${change.channel} отклонено: ${DeviceResponseParser.errorText(raw)}")
                    invalidateSettingsCache(device)
                    CommandResult(null, raw, device)
                } else {
                    logger.logError(device.name, device.ip, "WW имя канала ${change.channel}: нет ответа")
                    CommandResult(null, null, device)
                }
            } else {
                // The direct path nests the channel body under cfg_d.
                val wwBody = JSONObject().put("cfg_d", cfgD)
                commandExecutor.sendFireAndForget(device, CommandFactory.wwCommand(device, wwBody), false)
                logger.logSent(device.name, device.ip, "WW", "cfg_d ch=${change.channel} $block")
                val raw = commandExecutor.awaitAnyResponse(device, timeoutMs = 5000)
                if (DeviceResponseParser.isWriteSuccess(raw)) {
                    logger.logReceived(device.name, device.ip, raw!!)
                    invalidateSettingsCache(device)
                    CommandResult(raw, raw, device)
                } else if (raw != null) {
                    logger.logReceived(device.name, device.ip, raw)
                    logger.logError(device.name, device.ip, "WW имя канала ${change.channel} отклонено: ${DeviceResponseParser.errorText(raw)}")
                    invalidateSettingsCache(device)
                    CommandResult(null, raw, device)
                } else {
                    logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW (имя канала)")
                    CommandResult(null, null, device)
                }
            }
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка WW имя канала: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Drops the cached full-settings reply so the next peek misses and the next request goes to
     * the device.
     */
    private fun invalidateSettingsCache(device: Device) {
        commandExecutor.invalidateResponseCache(cacheKey(device))
    }

    /**
     * When the map has a nested map under configBlock, that map is the body. Otherwise every key
     * except the envelope keys is used; for example {"DevMsg":"WW","name":"n","prot_v":1,"a":2}
     * gives {"a":2}.
     */
    @Suppress("UNCHECKED_CAST")
    private fun apiConfigBodyFromMap(cmdMap: Map<String, Any?>, configBlock: String): Map<String, Any?> {
        (cmdMap[configBlock] as? Map<String, Any?>)?.let { return it }
        val reserved = setOf("DevMsg", "name", "prot_v")
        return cmdMap.filterKeys { it !in reserved }
    }

    /**
     * The API branch runs only when the device is an API device and apiCmdMap is given. In that
     * branch configBody is not used, and the body comes from the map. In every other case the
     * direct send is used, even for API devices.
     */
    suspend fun sendConfigWw(
        device: Device,
        configBlock: String,
        configBody: JSONObject,
        apiCmdMap: Map<String, Any?>? = null
    ): CommandResult<String> = withContext(Dispatchers.IO) {
        try {
            val bodyJson = JSONObject().apply { put(configBlock, configBody) }
            if (device.isApi && apiCmdMap != null) {
                val apiDeviceId = device.apiDeviceId ?: device.name
                val bodyMap = apiConfigBodyFromMap(apiCmdMap, configBlock)
                val command = mapOf<String, Any?>(
                    "DevMsg" to "WW",
                    "name" to device.name,
                    "prot_v" to CommandFactory.PROTOCOL_VERSION,
                    configBlock to bodyMap
                )
                val result = runner.execute(
                    device = device,
                    cmdRequest = CommandFactory.apiCommand(apiDeviceId, command)
                )
                val raw = result.rawResponse
                // Here any non-null reply counts as saved; unlike the patch writers,
                // isWriteSuccess is not checked.
                if (raw != null) {
                    logger.log("API: настройки WW ($configBlock) сохранены")
                    invalidateSettingsCache(device)
                }
                return@withContext CommandResult(raw, raw, result.device)
            }
            val wwCommand = CommandFactory.wwCommand(device, bodyJson)
            commandExecutor.sendFireAndForget(device, wwCommand, false)
            logger.logSent(device.name, device.ip, "WW")
            val raw = commandExecutor.awaitAnyResponse(device, timeoutMs = 5000)
            if (raw != null) logger.logReceived(device.name, device.ip, raw)
            else logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW")
            // The direct path invalidates the cache even after a timeout and returns the raw
            // reply, which may be null, as the value.
            invalidateSettingsCache(device)
            CommandResult(raw, raw, device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка WW ($configBlock): ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Sends the time zone in minutes as a top-level tz field, not inside a config block.
     */
    suspend fun sendDeviceTz(device: Device, tzMinutes: Int): CommandResult<String> =
        withContext(Dispatchers.IO) {
        try {
            if (device.isApi) {
                val apiDeviceId = device.apiDeviceId ?: device.name
                val command = mapOf<String, Any?>(
                    "DevMsg" to "WW",
                    "name" to device.name,
                    "prot_v" to CommandFactory.PROTOCOL_VERSION,
                    "tz" to tzMinutes
                )
                val result = runner.execute(
                    device = device,
                    cmdRequest = CommandFactory.apiCommand(apiDeviceId, command)
                )
                val raw = result.rawResponse
                val ok = DeviceResponseParser.isWriteSuccess(raw)
                if (ok) {
                    logger.log("API: пояс устройства сохранён (tz=$tzMinutes)")
                    invalidateSettingsCache(device)
                    return@withContext CommandResult(raw, raw, result.device)
                }
                // Every reply that is not a success reaches this point, a null one included. The
                // error is logged and the cache is invalidated in both cases.
                logger.logError(device.name, device.ip, "WW tz отклонён: ${DeviceResponseParser.errorText(raw)}")
                invalidateSettingsCache(device)
                return@withContext CommandResult(null, raw, device)
            }
            // The direct path builds the command with the dedicated tz factory instead of
            // wwCommand.
            val wwCommand = CommandFactory.wwTzCommand(device, tzMinutes)
            commandExecutor.sendFireAndForget(device, wwCommand, false)
            logger.logSent(device.name, device.ip, "WW", "tz=$tzMinutes")
            val raw = commandExecutor.awaitAnyResponse(device, timeoutMs = 5000)
            // The direct path keeps the three outcomes: success, rejection with reply, and a 5000
            // ms timeout that leaves the cache untouched.
            if (DeviceResponseParser.isWriteSuccess(raw)) {
                logger.logReceived(device.name, device.ip, raw!!)
                invalidateSettingsCache(device)
                CommandResult(raw, raw, device)
            } else if (raw != null) {
                logger.logReceived(device.name, device.ip, raw)
                logger.logError(device.name, device.ip, "WW tz отклонён: ${DeviceResponseParser.errorText(raw)}")
                invalidateSettingsCache(device)
                CommandResult(null, raw, device)
            } else {
                logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW tz")
                CommandResult(null, null, device)
            }
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка WW tz: ${e.message}")
            CommandResult(null, null, device)
        }
    }
}
