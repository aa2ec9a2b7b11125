package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.parser.AutomationParser
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Обёртка API автоматики `RRR` / `DW` / `RW`.
 * Кэш ответа `RRR auto` — [com.example.relebot.command.CommandCacheKeys.automationDr].
 */
class AutomationService(
    private val runner: DeviceCommandRunner,
    private val logger: CommandLogger,
) {

    /** RRR `auto` — вся автоматика, разбирается через [AutomationParser.parseDr]. */
    suspend fun requestAutomationDRAll(device: Device): CommandResult<AutomationDrResponse?> = withContext(Dispatchers.IO) {
        try {
            // Same key and command as requestAutomationDR, so one RRR auto response serves both
            // the full read and the per-type read.
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            val command = CommandFactory.rrrCommand(device, listOf("auto"))
            val res = runner.execute(device, command, cacheKey = cacheKey)
            val raw = res.rawResponse ?: run {
                // A missing response also marks the cache for refresh, so the next call asks the
                // relay again instead of reusing the empty result.
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, null, device)
            }
            // Unparseable text is still returned as raw for the caller, and the cache is marked so
            // the bad body is not served again.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: run {
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, raw, res.device)
            }
            val parsed = AutomationParser.parseDr(json)
            // Valid JSON that the parser rejects is returned raw with a null value, and the next
            // call skips the cache.
            if (parsed == null) {
                runner.forceNextCacheRefresh(cacheKey)
            }
            // The result carries the device returned by the runner, not the argument.
            CommandResult(parsed, raw, res.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при запросе RRR (sensors/flags): ${e.message}")
            CommandResult(null, null, device)
        }
    }

    suspend fun requestAutomationDR(device: Device, type: AutomationType): CommandResult<AutomationSettings?> = withContext(Dispatchers.IO) {
        try {
            // Shares the automationDr cache entry with requestAutomationDRAll; only the per-type
            // parse differs.
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            val command = CommandFactory.rrrCommand(device, listOf("auto"))
            val res = runner.execute(device, command, cacheKey = cacheKey)
            val raw = res.rawResponse ?: run {
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, null, device)
            }
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: run {
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, raw, res.device)
            }
            val data = AutomationParser.parseDrSingle(json, type)
            if (data == null) {
                runner.forceNextCacheRefresh(cacheKey)
            }
            CommandResult(data, raw, res.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при запросе RRR (sensors): ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /** RRR для [AutomationRRResponse]. */
    suspend fun requestAutomationRR(device: Device): CommandResult<AutomationRRResponse?> =
        withContext(Dispatchers.IO) {
            requestAutomationRRWork(device)
        }

    /**
     * Флаги из снимка `dr` (тот же кэш, что `auto`/RRR).
     * Если в кэше уже есть ответ с `cu` — отдаём его; иначе [requestAutomationRR].
     */
    suspend fun requestAutomationFlags(device: Device): CommandResult<AutomationRRResponse?> =
        withContext(Dispatchers.IO) {
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            // peekResponse only reads the cache, so nothing is sent to the relay on this path.
            runner.peekResponse(cacheKey)?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()?.let { json ->
                    if (json.has("cu")) {
                        val fromDr = AutomationParser.parseDr(json).toRrResponse()
                        if (fromDr != null) {
                            return@withContext CommandResult(fromDr, raw, device)
                        }
                    }
                }
            }
            requestAutomationRR(device)
        }

    /**
     * Отправляет настройки автоматики одного типа в реле (`DW`).
     * @param uslovie источник данных
     * @param value пороги
     * @param action тип действия
     * @param gister гистерезис
     */
    suspend fun sendAutomationDW(
        device: Device,
        type: AutomationType,
        uslovie: List<Int>?,
        value: List<Int?>?,
        action: List<Int?>?,
        gister: List<Int>?,
    ): CommandResult<Boolean> =
        withContext(Dispatchers.IO) {
            // The work function takes value before uslovie, so keep this order when changing
            // either signature.
            sendAutomationDWWork(
                type,
                this@AutomationService,
                device,
                value,
                uslovie,
                action,
                gister,
            )
        }

    /**
     * Все три канала (temp, vlaga, svet) в одной команде `DW`.
     *
     * @param sensorCombine значения ключа `gsensor`
     * @param baseline последний полученный `dr`
     */
    suspend fun sendAutomationDWAll(
        device: Device,
        tempEn: List<Int?>,
        vlagaEn: List<Int?>,
        svetEn: List<Int?>,
        temp: SensorChannelWrite,
        vlaga: SensorChannelWrite,
        svet: SensorChannelWrite,
        sensorCombine: List<Int>,
        baseline: AutomationDrResponse? = null,
        tempEvt: List<Int?> = emptyList(),
        vlagaEvt: List<Int?> = emptyList(),
        svetEvt: List<Int?> = emptyList(),
    ): CommandResult<Boolean> = withContext(Dispatchers.IO) {
        // Arguments are passed in the work function's order: sensorCombine comes before the
        // channel writes, and the device and service come last.
        sendAutomationDWAllWork(
            tempEn,
            vlagaEn,
            svetEn,
            sensorCombine,
            temp,
            vlaga,
            svet,
            baseline,
            tempEvt,
            vlagaEvt,
            svetEvt,
            device,
            this@AutomationService,
        )
    }

    /**
     * Записывает флаги автоматики (`RW`).
     * @param socketFlags флаги по розеткам
     */
    suspend fun sendAutomationRW(
        device: Device,
        socketFlags: List<AutomationSocketFlags>,
        baseline: AutomationFlagsWwPatch.Baseline? = null,
        contacts: DryContactsWrite? = null,
    ): CommandResult<Boolean> =
        withContext(Dispatchers.IO) {
            sendAutomationRWWork(
                socketFlags,
                contacts,
                this@AutomationService,
                device,
                baseline,
            )
        }

    /** Единый `RW`, собранный из массивов по каналам. */
    suspend fun sendAutomationRWFromArrays(
        device: Device,
        tempEn: List<Int?>,
        vlagaEn: List<Int?>,
        svetEn: List<Int?>,
        odnRasp: List<Int?>,
        rozRasp: List<Int?>,
        tempEvt: List<Int?> = emptyList(),
        vlagaEvt: List<Int?> = emptyList(),
        svetEvt: List<Int?> = emptyList(),
        baseline: AutomationFlagsWwPatch.Baseline? = null,
        ddvigEn: List<Int?> = emptyList(),
        ddvigEvt: List<Int?> = emptyList(),
        rozEvt: List<Int?> = emptyList(),
        odnEvt: List<Int?> = emptyList(),
        groups: SourceGroupFlags = SourceGroupFlags(),
        contacts: DryContactsWrite? = null,
    ): CommandResult<Boolean> = withContext(Dispatchers.IO) {
        sendAutomationRWFromArraysWork(
            tempEn,
            vlagaEn,
            svetEn,
            odnRasp,
            rozRasp,
            baseline,
            tempEvt,
            vlagaEvt,
            svetEvt,
            ddvigEn,
            ddvigEvt,
            rozEvt,
            odnEvt,
            groups,
            contacts,
            device,
            this@AutomationService,
        )
    }

    /** Отправляет объект-патч автоматики. */
    suspend fun sendAutomationActPatch(device: Device, actPatch: JSONObject): Boolean =
        withContext(Dispatchers.IO) {
            sendAutomationActPatchWork(
                actPatch,
                this@AutomationService,
                device,
            )
        }
}
