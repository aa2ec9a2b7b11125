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
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Обёртка API автоматики `RRR` / `DW` / `RW`.
 * Кэш ответа `RRR auto` — [com.example.relebot.command.CommandCacheKeys.automationDr].
 */
class AutomationService(
    internal val runner: DeviceCommandRunner,
    internal val logger: CommandLogger,
) {

    /** RRR `auto` — вся автоматика, разбирается через [AutomationParser.parseDr]. */
    suspend fun requestAutomationDRAll(device: Device): CommandResult<AutomationDrResponse?> = withContext(Dispatchers.IO) {
        try {
            // Same key and command as requestAutomationDR, so one RRR auto response serves both
            // the full read and the per-type read.
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            val command = CommandFactory.rrrCommand(device, listOf("auto"))
            val res = runner.execute(device, command, responseCacheKey = cacheKey)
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
            val res = runner.execute(device, command, responseCacheKey = cacheKey)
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
     * Если в кэше уже есть ответ с `cu` и флагами act (`sir_s`) — отдаём его; иначе [requestAutomationRR].
     */
    suspend fun requestAutomationFlags(device: Device): CommandResult<AutomationRRResponse?> =
        withContext(Dispatchers.IO) {
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            // peekResponse only reads the cache, so nothing is sent to the relay on this path.
            runner.peekResponse(cacheKey)?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()?.let { json ->
                    // DR itself carries no act flags (pod/msg/sir); a snapshot without them would
                    // hand the forms none, so then RR is read.
                    if (json.has("cu") && json.has("sir_s")) {
                        val fromDr = AutomationParser.parseDr(json).toRrResponse().copy(actFlags = AutomationActFlags.fromRr(json))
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
        uslovie: List<Int>,
        value: List<Int>,
        action: List<Int>,
        gister: List<Int>,
    ): CommandResult<Boolean> =
        withContext(Dispatchers.IO) {
            // The work function takes value before uslovie, so keep this order when changing
            // either signature.
            sendAutomationDWWork(
                type,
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
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        temp: SensorChannelWrite,
        vlaga: SensorChannelWrite,
        svet: SensorChannelWrite,
        sensorCombine: List<Int>,
        baseline: AutomationDrResponse? = null,
        tempEvt: List<Int> = emptyList(),
        vlagaEvt: List<Int> = emptyList(),
        svetEvt: List<Int> = emptyList(),
    ): CommandResult<Boolean> = withContext(Dispatchers.IO) {
        // Arguments are passed in the work function's order: sensorCombine comes before the
        // channel writes, and the device and service come last.
        AutomationSendDwAll(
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
        ).run()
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
            sendAutomationRwBlock(
                socketFlags,
                contacts,
                device,
                baseline,
            )
        }

    /** Единый `RW`, собранный из массивов по каналам. */
    suspend fun sendAutomationRWFromArrays(
        device: Device,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        tempEvt: List<Int> = emptyList(),
        vlagaEvt: List<Int> = emptyList(),
        svetEvt: List<Int> = emptyList(),
        baseline: AutomationFlagsWwPatch.Baseline? = null,
        ddvigEn: List<Int> = emptyList(),
        ddvigEvt: List<Int> = emptyList(),
        rozEvt: List<Int> = emptyList(),
        odnEvt: List<Int> = emptyList(),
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
        )
    }

    /** Отправляет объект-патч автоматики. */
    suspend fun sendAutomationActPatch(device: Device, actPatch: JSONObject): Boolean =
        withContext(Dispatchers.IO) {
            sendAutomationActPatchWork(
                actPatch,
                device,
            )
        }

    /**
     * Собирает WW-пакет флагов автоматики (через [AutomationFlagsWwPatch] при наличии baseline,
     * иначе полный набор массивов) и отправляет его на устройство.
     */
    private suspend fun sendAutomationRWFromArraysWork(
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        baseline: AutomationFlagsWwPatch.Baseline?,
        tempEvt: List<Int>,
        vlagaEvt: List<Int>,
        svetEvt: List<Int>,
        ddvigEn: List<Int>,
        ddvigEvt: List<Int>,
        rozEvt: List<Int>,
        odnEvt: List<Int>,
        groups: SourceGroupFlags,
        contacts: DryContactsWrite?,
        device: Device
    ): CommandResult<Boolean> {
        return try {
            // Element count for every array: the largest of the te/ve/se lists, capped by both
            // schedule lists. For example, sizes 4, 6, 5 with or=8 and rr=5 give 5.
            val inputSize = maxOf(tempEn.size, vlagaEn.size, svetEn.size).coerceAtMost(odnRasp.size).coerceAtMost(rozRasp.size)

            // With a baseline the patch builder assembles the packet. A null baseline falls back
            // to sending every array in full.
            val mergedAutomation = baseline?.let {
                AutomationFlagsWwPatch.build(
                    inputSize,
                    tempEn,
                    vlagaEn,
                    svetEn,
                    tempEvt,
                    vlagaEvt,
                    svetEvt,
                    odnRasp,
                    rozRasp,
                    baseline,
                    ddvigEn,
                    ddvigEvt,
                    rozEvt,
                    odnEvt,
                    groups,
                    contacts
                )
            }
                ?: JSONObject().apply {
                    put("te", JSONArray(tempEn.take(inputSize)))
                    put("ve", JSONArray(vlagaEn.take(inputSize)))
                    put("se", JSONArray(svetEn.take(inputSize)))
                    put("tx", JSONArray(tempEvt.take(inputSize)))
                    put("vx", JSONArray(vlagaEvt.take(inputSize)))
                    put("sx", JSONArray(svetEvt.take(inputSize)))
                    put("or", JSONArray(odnRasp.take(inputSize)))
                    put("rr", JSONArray(rozRasp.take(inputSize)))
                    // Optional arrays are sent only when the caller supplied values. An empty list
                    // omits the key rather than writing [].
                    if (ddvigEn.isNotEmpty()) put("de", JSONArray(ddvigEn.take(inputSize)))
                    if (ddvigEvt.isNotEmpty()) put("dx", JSONArray(ddvigEvt.take(inputSize)))
                    if (rozEvt.isNotEmpty()) put("rx", JSONArray(rozEvt.take(inputSize)))
                    if (odnEvt.isNotEmpty()) put("ox", JSONArray(odnEvt.take(inputSize)))
                    // Groups are padded to inputSize, and take() trims any longer lists, so every
                    // group array has exactly inputSize entries.
                    val g = groups.pad(inputSize)
                    put("rg", JSONArray(g.rozGrp.take(inputSize)))
                    put("tg", JSONArray(g.tempGrp.take(inputSize)))
                    put("vg", JSONArray(g.vlagaGrp.take(inputSize)))
                    put("sg", JSONArray(g.svetGrp.take(inputSize)))
                    put("dg", JSONArray(g.ddvigGrp.take(inputSize)))
                    val cgArr = JSONArray()
                    // cg always carries three rows. A missing row is filled with inputSize zeros.
                    for (i in 0 until 3) {
                        cgArr.put(
                            JSONArray(g.contactGrp.getOrElse(i) { List(inputSize) { 0 } }.take(inputSize))
                        )
                    }
                    put("cg", cgArr)
                    if (contacts != null) AutomationFlagsWwPatch.putContactsFull(this, contacts, inputSize)
                }

            // An empty packet has nothing to write, so success is reported without contacting the
            // device.
            if (mergedAutomation.length() == 0) {
                return CommandResult(true, null, device)
            }

            val wc = CommandFactory.wwCommand(device, mergedAutomation)
            val result = runner.execute(device, wc, 5_000L, false)
            val ok = DeviceResponseParser.isWriteSuccess(result.rawResponse)
            if (ok) {
                device.commandIdentity().let { id ->
                    runner.patchShellCaches(id, result.rawResponse)
                    // After a successful write the cached DR response gets the new contact values,
                    // and the RR cache is refreshed on the next read.
                    if (contacts != null) {
                        runner.updateCachedResponse(CommandCacheKeys.automationDr(id)) { obj ->
                            AutomationFlagsWwPatch.putContactsFull(obj, contacts, inputSize)
                        }
                        runner.forceNextCacheRefresh(CommandCacheKeys.automationRr(id))
                    }
                }
            } else if (result.rawResponse != null) {
                logger.logError(
                    device.name,
                    device.ip,
                    "WW (флаги): ${DeviceResponseParser.errorText(result.rawResponse)}"
                )
            }
            CommandResult(ok, result.rawResponse, result.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (флаги): ${e.message}")
            CommandResult(false, null, device)
        }
    }
}
