/*
 * Sends device commands through the broker API and turns its replies into results the app can use.
 * Each request first reads a token from tokenProvider and stops when it is null, then makes the
 * network call on Dispatchers.IO through a gateway address that use closes afterwards.
 * sendCommandViaApiAndGetResponse sends a command and records its id in the optional
 * InFlightCommandWait. It then polls the status until a final device reply, a terminal status or
 * the attempt limit, and clears the id however the wait ends. The other methods fetch devices, OTA
 * results and push history, and merge server devices into the local list.
 */
package com.example.relebot.api

import com.example.relebot.Device
import com.example.relebot.DeviceChannel
import com.example.relebot.command.InFlightCommandWait
import com.example.relebot.command.JsonMapConverter
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * tokenProvider is read at the start of each call, so a changed token takes effect on the next
 * request. log receives the progress and error messages. inFlightWait, when given, is told which
 * command id is being waited on.
 */
class ApiCommandRepository(
    private val tokenProvider: () -> String?,
    private val log: (String) -> Unit,
    private val inFlightWait: InFlightCommandWait? = null
) {
    companion object {
        /**
         * 120 attempts with 1000 ms between them give sendCommandViaApiAndGetResponse about two
         * minutes of waiting, because its first poll is not delayed. pollCommandStatus delays
         * before every attempt, including the first.
         */
        const val API_MAX_POLL_ATTEMPTS = 120
        const val API_POLL_INTERVAL_MS = 1000L

        private val gson = Gson()

        /**
         * Returns true when a status payload is not yet the device's answer: null, a status of
         * "received", or a map with cmd_id but none of data, DevMsg or devMsg. Example:
         * {"cmd_id":7} is intermediate, while {"cmd_id":7,"data":{...}} is not. An intermediate
         * executed reply keeps the polling loop going.
         */
        internal fun isIntermediateApiResponse(response: Map<String, Any?>?): Boolean {
            if (response == null) return true
            if (response["status"]?.toString() == "received") return true
            return response.containsKey("cmd_id") &&
                !response.containsKey("data") &&
                !response.containsKey("DevMsg") &&
                !response.containsKey("devMsg")
        }

        /**
         * REST-обёртка для /device/command (без polling).
         * One request and no status polling. It runs on Dispatchers.IO, so callers may use any
         * dispatcher.
         */
        suspend fun sendCommandViaApiNoPolling(
            bearer: String,
            deviceId: String,
            deviceCommand: Map<String, Any>
        ): CommandResponse = withContext(Dispatchers.IO) {
            // The bearer string goes into the Authorization header as given, and the returned
            // CommandResponse is not checked here.
            ApiClient.service.sendCommand(bearer, CommandRequest(deviceId, deviceCommand))
        }
    }

    /**
     * One page of push history. hasMore and total come from the server when present; otherwise
     * fetchPushHistoryFromServer derives them from the page size and offset.
     */
    data class PushHistoryPage(
        val items: List<PushNotification>,
        val hasMore: Boolean,
        val total: Int
    )

    /**
     * Отправка команды через API с получением ответа устройства.
     * Flow: sent/queued -> acked/received (ACK устройства) -> executed (ответ выполнения)
     *
     * @return JSON ответа устройства при статусе executed, иначе null
     */
    suspend fun sendCommandViaApiAndGetResponse(
        deviceId: String,
        command: Map<String, Any?>,
        espName: String? = null,
        maxAttempts: Int = API_MAX_POLL_ATTEMPTS
    ): String? {
        val token = tokenProvider()
        if (token == null) {
            log("API: не авторизован")
            return null
        }
        /**
         * Adds the "name" key before sending when it is missing, see transformCommandForDevice.
         */
        val transformed = transformCommandForDevice(command, deviceId, espName)
        /**
         * use closes the gateway address even when the send throws. Exceptions from this send are
         * outside the try below and reach the caller.
         */
        val sendResp = withContext(Dispatchers.IO) {
            ApiGateway.address().use { addr ->
                BrokerClient.sendCommand(addr.api(), token, deviceId, transformed)
            }
        }
        /**
         * Falls back to message and then to "ok" when the broker gives no status. Example: status
         * null and message "offline" give "offline", which is neither sent nor queued, so the
         * method logs it and returns null without polling.
         */
        val status = sendResp.status ?: sendResp.message ?: "ok"
        val commandId = sendResp.command_id
        /**
         * && binds tighter than ||, so this rejects either a status other than sent or queued, or
         * a missing command id.
         */
        if (status != "sent" && status != "queued" || commandId == null) {
            log("API -> $deviceId: $status (без polling)")
            return null
        }
        /**
         * Marks the id as in flight before polling. The finally block below clears it on every
         * path out of the try, including returns and exceptions.
         */
        inFlightWait?.noteApiCommandId(commandId)
        if (status == "queued") {
            log("API -> $deviceId: команда #$commandId в очереди, ожидаем устройство...")
        } else {
            log("API -> $deviceId: брокер подтвердил команду #$commandId, ожидаем устройство...")
        }
        /**
         * Makes the ACK message appear once, whether the ACK arrives as status "acked", payload
         * status "received" or an intermediate executed reply.
         */
        var ackLogged = false
        try {
            repeat(maxAttempts) { attempt ->
                currentCoroutineContext().ensureActive()
                // The first poll runs at once, and each later one waits API_POLL_INTERVAL_MS.
                if (attempt > 0) {
                    delay(API_POLL_INTERVAL_MS)
                }
                val statusResp = withContext(Dispatchers.IO) {
                    ApiGateway.address().use { addr ->
                        BrokerClient.fetchCommandStatus(addr.api(), token, commandId)
                    }
                }
                val payloadStatus = statusResp.response?.get("status")?.toString()
                if (!ackLogged && (statusResp.status == "acked" || payloadStatus == "received")) {
                    log("API ✅ Устройство приняло команду #$commandId, ожидаем выполнение")
                    ackLogged = true
                }
                // An ACK only shows that the device got the command, so this attempt ends and
                // polling continues with the next one.
                if (statusResp.status == "acked") return@repeat
                val apiResponse = statusResp.response
                // An executed status with a null response falls through to the terminal check
                // below, and unless is_timeout is set, polling continues.
                if (statusResp.status == "executed" && apiResponse != null) {
                    val intermediate = isIntermediateApiResponse(apiResponse)
                    if (!intermediate) {
                        log("API ✅ Ответ #$commandId получен")
                        // Returns the payload chosen by ApiResponseExtractor. It prefers a
                        // top-level DevMsg without cmd_id, then an object in data, then the whole
                        // response.
                        return ApiResponseExtractor.devicePayloadJson(apiResponse)
                    }
                    if (!ackLogged) {
                        log("API ✅ Устройство приняло команду #$commandId, ожидаем выполнение")
                        ackLogged = true
                    }
                } else if (statusResp.is_timeout == true || statusResp.status == "timeout" ||
                    statusResp.status == "stale" || statusResp.status == "superseded" ||
                    statusResp.status == "cancelled" || statusResp.status == "error"
                ) {
                    // stale, superseded, cancelled and error end the wait with a single log line.
                    // Only a timeout, given as status or as flag, gets the ACK-aware message
                    // below.
                    if (statusResp.status != "timeout" && statusResp.is_timeout != true) {
                        log("API ⏱️ Конец ожидания #$commandId (${statusResp.status})")
                        return null
                    }
                    if (ackLogged) {
                        log("API ⏱️ Устройство приняло команду #$commandId, но выполнение не подтверждено")
                    } else {
                        log("API ❌ Устройство не подтвердило получение команды #$commandId")
                    }
                    return null
                }
            }
            // Reached when every attempt ran without a final answer. The message depends on
            // whether an ACK was seen.
            if (ackLogged) {
                log("API ⏱️ Устройство приняло команду #$commandId, но выполнение не подтверждено")
            } else {
                log("API ❌ Устройство не подтвердило получение команды #$commandId")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops. Any other failure, such as a
            // network error during a poll, is logged and gives null.
            if (e is CancellationException) throw e
            log("API ошибка опроса #$commandId: ${e.localizedMessage}")
            return null
        } finally {
            inFlightWait?.clearApiCommandId(commandId)
        }
        return null
    }

    /**
     * Returns true when the cancel request completes without throwing. It returns false when there
     * is no token or the call fails; the server reply is not inspected.
     */
    suspend fun cancelCommandOnServer(commandId: Long): Boolean {
        val token = tokenProvider() ?: return false
        return try {
            withContext(Dispatchers.IO) {
                ApiGateway.address().use { addr ->
                    BrokerClient.cancelCommand(addr.api(), token, commandId)
                }
            }
            log("API: отмена команды #$commandId на сервере")
            true
        } catch (e: Exception) {
            log("API: отмена #$commandId не принята сервером (${e.localizedMessage})")
            false
        }
    }

    /**
     * Отправка команды через API. Возвращает id команды при статусе sent/queued, иначе null.
     */
    suspend fun sendCommandViaApi(
        deviceId: String,
        command: Map<String, Any?>,
        espName: String? = null
    ): Long? {
        val token = tokenProvider()
        if (token == null) {
            log("API: не авторизован")
            return null
        }
        val transformed = transformCommandForDevice(command, deviceId, espName)
        // As in sendCommandViaApiAndGetResponse, exceptions from the send are not caught and reach
        // the caller.
        val sendResp = withContext(Dispatchers.IO) {
            ApiGateway.address().use { addr ->
                BrokerClient.sendCommand(addr.api(), token, deviceId, transformed)
            }
        }
        // Uses the same status fallback as sendCommandViaApiAndGetResponse. The id is returned
        // only for sent or queued, and a caller can then pass it to pollCommandStatus.
        val status = sendResp.status ?: sendResp.message ?: "ok"
        log("API -> $deviceId: $status")
        val commandId = sendResp.command_id
        if ((status == "sent" || status == "queued") && commandId != null) {
            return commandId
        }
        return null
    }

    /**
     * Отправка команды через API без ожидания ответа.
     */
    suspend fun sendCommandViaApiNoPolling(
        deviceId: String,
        command: Map<String, Any?>,
        espName: String? = null
    ): Boolean {
        // Reports only whether the request completed: false for a missing token or any exception,
        // true otherwise, whatever the server replied.
        val token = tokenProvider() ?: return false
        val transformed = transformCommandForDevice(command, deviceId, espName)

        return try {
            withContext(Dispatchers.IO) {
                ApiGateway.address().use { addr ->
                    BrokerClient.sendCommandNoPollingNoPull(addr.api(), token, deviceId, transformed)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Опрос статуса команды
     */
    suspend fun pollCommandStatus(
        commandId: Long,
        deviceId: String,
        maxAttempts: Int = API_MAX_POLL_ATTEMPTS
    ) {
        val token = tokenProvider()
        if (token == null) {
            log("API: не авторизован")
            return
        }
        var ackLogged = false
        try {
            // Unlike sendCommandViaApiAndGetResponse, this waits before every attempt, so the
            // first status request goes out after one second. Results reach only the log, never
            // the caller.
            repeat(maxAttempts) { attempt ->
                delay(API_POLL_INTERVAL_MS)
                val statusResp = withContext(Dispatchers.IO) {
                    ApiGateway.address().use { addr ->
                        BrokerClient.fetchCommandStatus(addr.api(), token, commandId)
                    }
                }
                val response = statusResp.response
                val payloadStatus = response?.get("status")?.toString()
                if (!ackLogged && (statusResp.status == "acked" || payloadStatus == "received")) {
                    log("API ✅ Устройство приняло команду #$commandId, ожидаем выполнение")
                    ackLogged = true
                }
                // The executed response is logged as JSON indented by two spaces. No intermediate
                // check is made here, so any non-null executed response ends the wait.
                if (statusResp.status == "executed" && response != null) {
                    val pretty = JSONObject(response).toString(2)
                    log("API ✅ Ответ команды #$commandId:\n$pretty")
                    return
                } else if (statusResp.status == "acked") {
                    return@repeat
                } else if (statusResp.is_timeout == true) {
                    if (ackLogged) {
                        log("API ⏱️ Устройство приняло команду #$commandId, но выполнение не подтверждено")
                    } else {
                        log("API ❌ Устройство не подтвердило получение команды #$commandId")
                    }
                    return
                } else if (statusResp.status == "stale" || statusResp.status == "superseded" ||
                    statusResp.status == "cancelled" || statusResp.status == "error"
                ) {
                    log("API ⏱️ Конец ожидания #$commandId (${statusResp.status})")
                    return
                } else if (statusResp.status == "queued") {
                    log("API ⏳ Команда #$commandId в очереди (попытка ${attempt + 1}/$maxAttempts)")
                } else {
                    log("API ℹ️ Команда #$commandId: ${statusResp.status}")
                }
            }
            if (ackLogged) {
                log("API ⏱️ Устройство приняло команду #$commandId, но выполнение не подтверждено")
            } else {
                log("API ❌ Устройство не подтвердило получение команды #$commandId")
            }
        } catch (e: Exception) {
            // Failures are logged and the method returns normally.
            log("API ошибка при опросе статуса #$commandId: ${e.localizedMessage}")
        }
    }

    /**
     * Загрузка устройств с сервера
     */
    suspend fun fetchApiDevicesFromServer(): List<ApiDevice>? {
        // Returns null without a token, and also when the response has no devices field.
        // Exceptions from the call reach the caller.
        val token = tokenProvider() ?: return null
        return withContext(Dispatchers.IO) {
            ApiGateway.address().use { addr ->
                BrokerClient.fetchDevices(addr.api(), token)
            }
        }.devices
    }

    suspend fun fetchDeviceOtaResult(
        deviceId: String,
        sinceEpochMs: Long,
        session: String?
    ): DeviceOtaResultResponse? {
        // Both OTA lookups return null for a missing token or a failed call, and they log only the
        // failure.
        val token = tokenProvider() ?: return null
        return try {
            withContext(Dispatchers.IO) {
                ApiGateway.address().use { addr ->
                    BrokerClient.fetchDeviceOtaResult(addr.api(), token, deviceId, sinceEpochMs, session)
                }
            }
        } catch (e: Exception) {
            log("API OTA result: ${e.localizedMessage}")
            null
        }
    }

    suspend fun fetchDeviceOtaResultBySession(
        sinceEpochMs: Long,
        session: String?
    ): DeviceOtaResultResponse? {
        // Handles null the same way as fetchDeviceOtaResult, but passes no device id.
        val token = tokenProvider() ?: return null
        return try {
            withContext(Dispatchers.IO) {
                ApiGateway.address().use { addr ->
                    BrokerClient.fetchDeviceOtaResultBySession(addr.api(), token, sinceEpochMs, session)
                }
            }
        } catch (e: Exception) {
            log("API OTA result by session: ${e.localizedMessage}")
            null
        }
    }

    suspend fun fetchPushHistoryFromServer(
        limit: Int = 20,
        offset: Int = 0
    ): PushHistoryPage? {
        val token = tokenProvider() ?: return null
        val response = withContext(Dispatchers.IO) {
            ApiGateway.address().use { addr ->
                BrokerClient.fetchPushHistory(addr.api(), token, limit, offset)
            }
        }
        // A missing pushes list makes the whole page null.
        val items = response.pushes ?: return null
        // Example: offset 20 with 15 items and no total gives total 35. If has_more is also
        // missing, 35 < 35 is false, so hasMore is false. A server total of 50 would give hasMore
        // true.
        val total = response.total ?: (items.size + offset)
        val hasMore = response.has_more ?: ((offset + items.size) < total)
        return PushHistoryPage(items = items, hasMore = hasMore, total = total)
    }

    /**
     * Добавление устройств с сервера в список и обновление уже известных. Возвращает количество добавленных.
     */
    fun mergeApiDevicesInto(
        existingItems: MutableList<Device>,
        apiDevices: List<ApiDevice>
    ): Int {
        // Deduplicating first leaves at most one API entry per non-blank apiDeviceId, so
        // indexOfFirst below finds the single entry to update.
        dedupeApiDevicesInPlace(existingItems)
        var added = 0
        for (apiDev in apiDevices) {
            val idx = existingItems.indexOfFirst {
                it.isApi && it.apiDeviceId == apiDev.device_id
            }
            if (idx >= 0) {
                val existing = existingItems[idx]
                // copy replaces only name, online state, role and perms, so local fields such as
                // ip are kept. A null is_online counts as offline.
                existingItems[idx] = existing.copy(
                    name = apiDev.name,
                    isOnline = apiDev.is_online == true,
                    accessRole = apiDev.role,
                    accessPerms = apiDev.perms
                )
            } else {
                val status = if (apiDev.is_online == true) "онлайн" else "оффлайн"
                log("  ${apiDev.name} (${apiDev.device_id}) — $status")
                // New server devices get an empty ip and the API channel. Only these additions are
                // counted in the return value.
                existingItems.add(
                    Device(
                        name = apiDev.name,
                        ip = "",
                        apiDeviceId = apiDev.device_id,
                        channel = DeviceChannel.API,
                        isOnline = apiDev.is_online == true,
                        accessRole = apiDev.role,
                        accessPerms = apiDev.perms
                    )
                )
                added++
            }
        }
        // A second pass removes duplicates that the additions may have created, keeping the
        // earliest entry for each key.
        dedupeApiDevicesInPlace(existingItems)
        if (added > 0) {
            log("API: добавлено $added удалённых устройств")
        }
        return added
    }

    /**
     * Removes later API devices whose key repeats. The key is apiDeviceId, or name when that id is
     * null or blank, and non-API devices are never removed. Example: of two API entries without an
     * id both named Kitchen, only the first stays.
     */
    private fun dedupeApiDevicesInPlace(items: MutableList<Device>) {
        val seen = mutableSetOf<String>()
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            if (!device.isApi) continue
            val key = device.apiDeviceId?.takeIf { it.isNotBlank() } ?: device.name
            if (!seen.add(key)) {
                iterator.remove()
            }
        }
    }

    /**
     * Нормализует команду и подставляет имя устройства, если ключа "name" нет.
     */
    private fun transformCommandForDevice(
        command: Map<String, Any?>,
        deviceId: String,
        espName: String? = null
    ): Map<String, Any> {
        // JsonMapConverter.normalizeMap produces the non-null map that is sent.
        val normalized = JsonMapConverter.normalizeMap(command)
        // A "name" key that is already present is never overwritten.
        if (normalized.containsKey("name")) {
            return normalized
        }
        // A null or blank espName falls back to the device id. Example: espName "" and deviceId
        // "abc" give name "abc".
        val targetName = if (espName.isNullOrBlank()) deviceId else espName
        return normalized.toMutableMap().apply { put("name", targetName) }
    }
}
