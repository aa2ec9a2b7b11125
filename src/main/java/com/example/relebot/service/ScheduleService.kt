/*
 * Reads and writes device schedules through a shared command runner. requestSchedulePool sends an
 * rrr read of the "tt" block, asking for sparse "sch" and "sgl" formats, under a per-device cache
 * key, and parses the reply into a SchedulePool. sendScheduleRw and sendSingleTimeRw each send a
 * ww write for one channel. After a successful write they patch that same cached read response
 * through putSparseChannel, so the cached pool holds the written channel. All work runs on
 * Dispatchers.IO, and errors are logged and returned as a null or false payload.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.parser.PeriodSparseCodec
import com.example.relebot.domain.parser.ScheduleParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Чтение и запись расписаний (tt/sch/sgl).
 */
class ScheduleService(
    private val runner: DeviceCommandRunner,
    private val logger: CommandLogger,
) {
    suspend fun requestSchedulePool(device: Device): CommandResult<SchedulePool?> = withContext(Dispatchers.IO) {
        try {
            // The write methods patch the cached response under this same key after a successful
            // write.
            val cacheKey = CommandCacheKeys.schedulePool(device.commandIdentity())
            val result = runner.execute(
                device = device,
                cmdRequest = CommandFactory.rrrCommand(
                    device,
                    blocks = listOf("tt"),
                    fmt = mapOf("sch" to "sparse", "sgl" to "sparse"),
                ),
                responseCacheKey = cacheKey,
                singleFlightKey = "rrr-schedule:${device.commandIdentity()}",
            )
            // Each failure path here calls forceNextCacheRefresh on the key before returning: no
            // response, unparsable JSON, or a null pool from the parser.
            val line = result.rawResponse ?: run {
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, null, device)
            }
            val json = runCatching { JSONObject(line) }.getOrNull() ?: run {
                logger.logError(device.name, device.ip, "Не удалось распарсить JSON ответа RRR (schedule)")
                runner.forceNextCacheRefresh(cacheKey)
                // The raw line is still returned with a null pool, so the caller keeps the
                // device's text even though it is not valid JSON.
                return@withContext CommandResult(null, line, result.device)
            }
            logger.logReceived(device.name, device.ip, line)
            val pool = ScheduleParser.parseRr(json, line)
            if (pool == null) {
                runner.forceNextCacheRefresh(cacheKey)
            }
            CommandResult(pool, line, result.device)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при чтении пула расписаний: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    suspend fun sendScheduleRw(
        device: Device,
        channel: Int,
        periods: List<Triple<Int, Int, Int>>,
    ): CommandResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            // The body names the channel, marks the period list as sparse, and carries the encoded
            // periods.
            val body = JSONObject().apply {
                put("ch", channel)
                put("per_f", "sparse")
                put("per", PeriodSparseCodec.encodePeriods(periods))
            }
            val result = runner.execute(
                device = device,
                cmdRequest = CommandFactory.wwCommand(device, body),
                singleFlightKey = "ww-schedule:${device.commandIdentity()}:$channel",
            )
            // isWriteSuccess returns false both for a device error and for no reply; the else
            // branch tells them apart by whether rawResponse is null.
            if (DeviceResponseParser.isWriteSuccess(result.rawResponse)) {
                logger.logReceived(device.name, device.ip, result.rawResponse!!)
                val deviceKey = device.commandIdentity()
                // Caches are touched only after a successful write, so a rejected or timed-out
                // write leaves the cached pool as it was.
                runner.patchShellCaches(deviceKey, result.rawResponse)
                // The periods are encoded again with the same input, so the patched "per" entry
                // matches what was sent.
                runner.updateCachedResponse(CommandCacheKeys.schedulePool(deviceKey)) { json ->
                    putSparseChannel(json, "per", channel, PeriodSparseCodec.encodePeriods(periods))
                }
                CommandResult(true, result.rawResponse, result.device)
            } else {
                if (result.rawResponse != null) {
                    logger.logError(device.name, device.ip, "WW (расписание): ошибка устройства")
                } else {
                    logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW (расписание)")
                }
                // On failure the original device is returned rather than result.device.
                CommandResult(false, result.rawResponse, device)
            }
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (расписание): ${e.message}")
            CommandResult(false, null, device)
        }
    }

    suspend fun sendSingleTimeRw(
        device: Device,
        channel: Int,
        startTime: Int,
        endTime: Int,
        daysMask: Int = 127,
    ): CommandResult<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Unlike sendScheduleRw, this method logs the send before executing the command.
            logger.logSent(device.name, device.ip, "WW")
            // The sparse object is built once and reused for both the request body and the cache
            // patch.
            val sparse = PeriodSparseCodec.encodeSingle(startTime, endTime, daysMask)
            val body = JSONObject().apply {
                put("ch", channel)
                put("sgl_f", "sparse")
                put("sgl", sparse)
            }
            val result = runner.execute(
                device = device,
                cmdRequest = CommandFactory.wwCommand(device, body),
                singleFlightKey = "ww-single:${device.commandIdentity()}:$channel",
            )
            if (DeviceResponseParser.isWriteSuccess(result.rawResponse)) {
                logger.logReceived(device.name, device.ip, result.rawResponse!!)
                val deviceKey = device.commandIdentity()
                runner.patchShellCaches(deviceKey, result.rawResponse)
                runner.updateCachedResponse(CommandCacheKeys.schedulePool(deviceKey)) { json ->
                    putSparseChannel(json, "sgl", channel, sparse)
                }
                CommandResult(true, result.rawResponse, result.device)
            } else {
                if (result.rawResponse != null) {
                    logger.logError(device.name, device.ip, "WW (однократный): ошибка устройства")
                } else {
                    logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW (однократный)")
                }
                CommandResult(false, result.rawResponse, device)
            }
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (однократный): ${e.message}")
            CommandResult(false, null, device)
        }
    }

    companion object {
        /**
         * Записывает [sparse] в массив [arrayKey] на позицию канала (с единицы),
         * дополняя массив пустыми записями при необходимости.
         */
        fun putSparseChannel(json: JSONObject, arrayKey: String, channel: Int, sparse: JSONObject) {
            // Channels are numbered from one: channel 3 goes to index 2, and channel 0 or a
            // negative channel changes nothing.
            val index = channel - 1
            if (index < 0) {
                return
            }
            // A missing array is created and attached to json, so the caller's object is changed
            // in place.
            val arr = json.optJSONArray(arrayKey) ?: JSONArray().also { json.put(arrayKey, it) }
            // The array is padded with {"n":0,"d":[]} placeholders. For example, with length 1 and
            // channel 3, indices 1 and 2 are appended, and index 2 is then overwritten.
            while (arr.length() <= index) {
                arr.put(JSONObject().put("n", 0).put("d", JSONArray()))
            }
            // Only the entry at index is replaced; entries for other channels stay as they are.
            arr.put(index, sparse)
        }
    }
}
