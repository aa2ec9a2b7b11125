/*
 * Wraps the device's automation reads and writes around a DeviceCommandRunner and a CommandLogger.
 * Reads send an RRR command under a cache key, parse the JSON answer through AutomationParser, and
 * force a cache refresh when the answer is missing, not JSON, or not parsable. Writes build a JSON
 * body and send it as a WW command with a 5-second timeout. They judge success with
 * DeviceResponseParser.isWriteSuccess and, on success, merge what was written into the cached
 * responses. Public suspend methods switch to Dispatchers.IO and delegate to private work methods
 * or to SensorAutomationWriter. Failures are logged and returned as null or false results instead
 * of being thrown.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.command.rethrowIfCancellation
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
        // Everything below runs inside one try, so a failure in building, sending or parsing ends
        // up in the same logged null result.
        try {
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            val command = CommandFactory.rrrCommand(device, listOf("auto"))
            // The answer is tied to the automationDr cache key. requestAutomationDR uses the same
            // key, requestAutomationFlags peeks it, and successful DW and contact writes patch it,
            // so all of them see one shared snapshot.
            val res = runner.execute(device, command, responseCacheKey = cacheKey)
            // No answer at all: the key is marked for refresh and the result carries the caller's
            // device, since there is no response device to take.
            val raw = res.rawResponse ?: run {
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, null, device)
            }
            // An answer that is not a JSON object is still returned as raw text, so the caller can
            // see what came back, but its data stays null.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: run {
                runner.forceNextCacheRefresh(cacheKey)
                return@withContext CommandResult(null, raw, res.device)
            }
            val parsed = AutomationParser.parseDr(json)
            // A JSON answer that the parser rejects is still returned with its raw text; only the
            // cache entry is marked so the next call asks the device again.
            if (parsed == null) {
                runner.forceNextCacheRefresh(cacheKey)
            }
            CommandResult(parsed, raw, res.device)
        } catch (e: Exception) {
            // Any exception becomes a logged result with null data and null raw text, carrying the
            // caller's device.
            logger.logError(device.name, device.ip, "Ошибка при запросе RRR (sensors/flags): ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Sends the same RRR auto command under the same cache key as requestAutomationDRAll, so
     * either call can fill the cache for the other. Only the part for one AutomationType is
     * extracted, through parseDrSingle.
     */
    suspend fun requestAutomationDR(device: Device, type: AutomationType): CommandResult<AutomationSettings?> = withContext(Dispatchers.IO) {
        try {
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
            // All parsing, cache refresh and error handling live in requestAutomationRRWork; this
            // wrapper only moves the work onto the IO dispatcher.
            requestAutomationRRWork(device)
        }

    /**
     * Флаги из снимка `dr` (тот же кэш, что `auto`/RRR).
     * Если в кэше уже есть ответ с `cu` и флагами act (`sir_s`) — отдаём его; иначе [requestAutomationRR].
     */
    suspend fun requestAutomationFlags(device: Device): CommandResult<AutomationRRResponse?> =
        withContext(Dispatchers.IO) {
            // The DR cache key is peeked here, not the RR key, because a DR snapshot that has both
            // cu and sir_s can stand in for an RR answer.
            val cacheKey = CommandCacheKeys.automationDr(device.commandIdentity())
            // peekResponse only looks at what is cached under the key; no command is sent at this
            // step.
            runner.peekResponse(cacheKey)?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()?.let { json ->
                    // DR itself carries no act flags (pod/msg/sir); a snapshot without them would
                    // hand the forms none, so then RR is read.
                    if (json.has("cu") && json.has("sir_s")) {
                        // The DR snapshot is reshaped into the RR response type, and its act flags
                        // are then read from the same JSON object by AutomationActFlags.fromRr.
                        val fromDr = AutomationParser.parseDr(json).toRrResponse().copy(actFlags = AutomationActFlags.fromRr(json))
                        if (fromDr != null) {
                            // The cached raw text is returned with the caller's device, and
                            // nothing is sent to the relay.
                            return@withContext CommandResult(fromDr, raw, device)
                        }
                    }
                }
            }
            // Reached when nothing is cached, the cached text is not JSON, cu or sir_s is absent,
            // or the conversion gave nothing. The flags are then read from the device through RR.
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
            // Arguments are positional, and the private method takes value before uslovie; both
            // signatures must change together or thresholds and sources would swap.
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
        // All channel data goes to SensorAutomationWriter by position, with sensorCombine placed
        // before the channel writes, together with this service. The service's runner and logger
        // are internal, so code in the same module can reach them.
        SensorAutomationWriter(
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
            // Positional order here is socketFlags, contacts, device, baseline, which matches the
            // private method's parameter order.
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
        // Passed by position. In the private signature baseline sits between rozRasp and tempEvt,
        // unlike the public one, so any reordering must keep the two in step.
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
            // Unlike the other writes, this one returns a bare Boolean, so the caller gets no raw
            // response or device back.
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
            // Width of every array sent: the longest of the three enable lists, capped by both
            // schedule lists. For example, sizes 4, 2, 0 with odnRasp 3 and rozRasp 5 give max 4,
            // then 3, then 3. An empty odnRasp or rozRasp gives 0.
            val inputSize = maxOf(tempEn.size, vlagaEn.size, svetEn.size).coerceAtMost(odnRasp.size).coerceAtMost(rozRasp.size)

            // With a baseline, AutomationFlagsWwPatch.build assembles the body from all arrays,
            // groups and contacts. Without one, the full set of arrays below is written instead.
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
                    // take(inputSize) only shortens lists, so a shorter list stays short. The
                    // event lists default to empty, which sends tx, vx and sx as empty arrays.
                    put("te", JSONArray(tempEn.take(inputSize)))
                    put("ve", JSONArray(vlagaEn.take(inputSize)))
                    put("se", JSONArray(svetEn.take(inputSize)))
                    put("tx", JSONArray(tempEvt.take(inputSize)))
                    put("vx", JSONArray(vlagaEvt.take(inputSize)))
                    put("sx", JSONArray(svetEvt.take(inputSize)))
                    put("or", JSONArray(odnRasp.take(inputSize)))
                    put("rr", JSONArray(rozRasp.take(inputSize)))
                    // The motion, schedule-event and once-event arrays are written only when
                    // non-empty, whereas te through rr are always present.
                    if (ddvigEn.isNotEmpty()) put("de", JSONArray(ddvigEn.take(inputSize)))
                    if (ddvigEvt.isNotEmpty()) put("dx", JSONArray(ddvigEvt.take(inputSize)))
                    if (rozEvt.isNotEmpty()) put("rx", JSONArray(rozEvt.take(inputSize)))
                    if (odnEvt.isNotEmpty()) put("ox", JSONArray(odnEvt.take(inputSize)))
                    // Group lists are padded to inputSize first, so the rg to dg arrays reach full
                    // width before being cut back to inputSize.
                    val g = groups.pad(inputSize)
                    put("rg", JSONArray(g.rozGrp.take(inputSize)))
                    put("tg", JSONArray(g.tempGrp.take(inputSize)))
                    put("vg", JSONArray(g.vlagaGrp.take(inputSize)))
                    put("sg", JSONArray(g.svetGrp.take(inputSize)))
                    put("dg", JSONArray(g.ddvigGrp.take(inputSize)))
                    // cg is always three rows. A missing row becomes inputSize zeros, so with one
                    // contact-group row and inputSize 4, rows two and three are [0,0,0,0].
                    val cgArr = JSONArray()
                    for (i in 0 until 3) {
                        cgArr.put(
                            JSONArray(g.contactGrp.getOrElse(i) { List(inputSize) { 0 } }.take(inputSize))
                        )
                    }
                    put("cg", cgArr)
                    // Dry-contact settings, when given, are written into the same body, so sockets
                    // and contacts go to the relay in one command.
                    if (contacts != null) AutomationFlagsWwPatch.putContactsFull(this, contacts, inputSize)
                }

            // Only the baseline path can produce an empty body, because the full path always puts
            // te and the other arrays. Nothing needs changing then, so success is reported without
            // sending.
            if (mergedAutomation.length() == 0) {
                return CommandResult(true, null, device)
            }

            val wc = CommandFactory.wwCommand(device, mergedAutomation)
            // Sent with a 5-second timeout and no response cache key, so the write's answer is not
            // stored as a cached read.
            val result = runner.execute(device, wc, 5_000L, false)
            val ok = DeviceResponseParser.isWriteSuccess(result.rawResponse)
            if (ok) {
                // On success the shell caches are patched from the write's answer. When contacts
                // were sent, they are also merged into the cached DR snapshot, and the RR entry is
                // marked for refresh.
                device.commandIdentity().let { id ->
                    runner.patchShellCaches(id, result.rawResponse)
                    if (contacts != null) {
                        runner.updateCachedResponse(CommandCacheKeys.automationDr(id)) { obj ->
                            AutomationFlagsWwPatch.putContactsFull(obj, contacts, inputSize)
                        }
                        runner.forceNextCacheRefresh(CommandCacheKeys.automationRr(id))
                    }
                }
            } else if (result.rawResponse != null) {
                // An error is logged only when the device answered. A missing answer gives false
                // without a log line.
                logger.logError(
                    device.name,
                    device.ip,
                    "WW (флаги): ${DeviceResponseParser.errorText(result.rawResponse)}"
                )
            }
            CommandResult(ok, result.rawResponse, result.device)
        } catch (e: Exception) {
            // Exceptions from any step, building or sending, end as false with no raw response.
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (флаги): ${e.message}")
            CommandResult(false, null, device)
        }
    }

    /**
     * Reads the meta, flg and liv fields; every failure but cancellation gives a result with null data
     * instead of throwing.
     */
    private suspend fun requestAutomationRRWork(
        device: Device
    ): CommandResult<AutomationRRResponse?> {
        return try {
            val deviceIdentity = device.commandIdentity()
            val cacheKey = CommandCacheKeys.automationRr(deviceIdentity)
            // RR reads the meta, flg and liv blocks under its own automationRr key, which is
            // separate from the DR key used for auto.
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

            val json = runCatching { JSONObject(rawResponse) }.getOrNull()
            if (json == null) {
                runner.forceNextCacheRefresh(cacheKey)
                return CommandResult(null, rawResponse, response.device)
            }

            // A parse failure keeps the raw text in the result but marks the cache so the next
            // call queries the device again.
            val parsed = AutomationParser.parseRr(json)
            if (parsed == null) {
                runner.forceNextCacheRefresh(cacheKey)
            }
            CommandResult(parsed, rawResponse, response.device)
        } catch (e: Exception) {
            // Coroutine cancellation is thrown on, so a cancelled caller stops instead of
            // receiving a null result.
            e.rethrowIfCancellation()
            logger.logError(device.name, device.ip, "Ошибка при запросе RRR (flags): ${e.message}")
            CommandResult(null, null, device)
        }
    }

    private suspend fun sendAutomationDWWork(
        type: AutomationType,
        device: Device,
        value: List<Int>,
        uslovie: List<Int>,
        action: List<Int>,
        gister: List<Int>
    ): CommandResult<Boolean> {
        return try {
            // Each sensor type maps to four keys in the order condition, value, action,
            // hysteresis, matching keys[0..3] below. Motion has only dv.
            val keys = when (type) {
                AutomationType.TEMP -> listOf("tu", "tv", "ta", "tgi")
                AutomationType.VLAGA -> listOf("vu", "vv", "va", "vgi")
                AutomationType.SVET -> listOf("su", "sv", "sa", "sgi")
                AutomationType.DDVIG -> listOf("dv")
            }

            val stateJson = JSONObject()
            // For motion only value is written; uslovie, action and gister are ignored.
            if (type == AutomationType.DDVIG) {
                stateJson.put("dv", JSONArray(value))
            } else {
                stateJson.put(keys[0], JSONArray(uslovie))
                stateJson.put(keys[1], JSONArray(value))
                stateJson.put(keys[2], JSONArray(action))
                stateJson.put(keys[3], JSONArray(gister))
            }

            val request = CommandFactory.wwCommand(
                device = device,
                body = stateJson
            )
            // No cache key is passed, so the write's own answer is not stored as a cached read.
            val response = runner.execute(
                device = device,
                cmdRequest = request,
                timeoutMs = 5000
            )
            val success = DeviceResponseParser.isWriteSuccess(response.rawResponse)
            if (success) {
                runner.patchShellCaches(device.commandIdentity(), response.rawResponse)
                // Every key just written is copied into the cached auto snapshot, so a later
                // cached DR read shows the new arrays, e.g. tu, tv, ta and tgi after a TEMP write.
                runner.updateCachedResponse(
                    CommandCacheKeys.automationDr(device.commandIdentity())
                ) { obj ->
                    stateJson.keys().forEach { key ->
                        obj.put(key, stateJson.get(key))
                    }
                }
            } else if (response.rawResponse != null) {
                logger.logError(
                    device.name,
                    device.ip,
                    "WW (датчики): ${DeviceResponseParser.errorText(response.rawResponse)}"
                )
            }
            // The result carries the write verdict with the raw answer and the response's device,
            // also when the write was rejected.
            CommandResult(success, response.rawResponse, response.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (датчики): ${e.message}")
            CommandResult(false, null, device)
        }
    }

    /**
     * Converts per-socket automation flags into the 0/1 arrays of the WW command and sends them.
     * Any failure is logged and reported as an unsuccessful result.
     */
    private suspend fun sendAutomationRwBlock(
        socketFlags: List<AutomationSocketFlags>,
        contacts: DryContactsWrite?,
        device: Device,
        baseline: AutomationFlagsWwPatch.Baseline?
    ): CommandResult<Boolean> {
        return try {
            // The socket count sets the width of the default dry-contact action and enable rows
            // built below.
            val numSockets = socketFlags.size
            // Each boolean becomes 1 or 0, keeping one entry per socket in socket order. Every
            // array below therefore has the same length as socketFlags.
            val tempEnabled = socketFlags.map { if (it.tempEnabled) 1 else 0 }
            val humEnabled = socketFlags.map { if (it.humEnabled) 1 else 0 }
            val lightEnabled = socketFlags.map { if (it.lightEnabled) 1 else 0 }
            val tempEvent = socketFlags.map { if (it.tempEvent) 1 else 0 }
            val humEvent = socketFlags.map { if (it.humEvent) 1 else 0 }
            val lightEvent = socketFlags.map { if (it.lightEvent) 1 else 0 }
            val scheduleEnabled = socketFlags.map { if (it.scheduleEnabled) 1 else 0 }
            val scheduleEvent = socketFlags.map { if (it.scheduleEvent) 1 else 0 }
            val onceEnabled = socketFlags.map { if (it.onceEnabled) 1 else 0 }
            val onceEvent = socketFlags.map { if (it.onceEvent) 1 else 0 }
            val motionEnabled = socketFlags.map { if (it.motionEnabled) 1 else 0 }
            val motionEvent = socketFlags.map { if (it.motionEvent) 1 else 0 }

            // Group values are reduced to 0 or 1, so a tempGrp of 5 is sent as 1. contactGrp
            // always yields three rows, and a missing index counts as 0.
            val sourceGroups = SourceGroupFlags(
                rozGrp = socketFlags.map { if (it.rozGrp != 0) 1 else 0 },
                tempGrp = socketFlags.map { if (it.tempGrp != 0) 1 else 0 },
                vlagaGrp = socketFlags.map { if (it.vlagaGrp != 0) 1 else 0 },
                svetGrp = socketFlags.map { if (it.svetGrp != 0) 1 else 0 },
                ddvigGrp = socketFlags.map { if (it.ddvigGrp != 0) 1 else 0 },
                contactGrp = listOf(0, 1, 2).map { idx ->
                    socketFlags.map { s ->
                        val v = s.contactGrp.getOrElse(idx) { 0 }
                        if (v != 0) 1 else 0
                    }
                }
            )
            // Without explicit dry-contact settings, derive them from the sockets' contact flags
            val dry = contacts ?: run {
                // Per contact group, 1 when any socket enables that contact; socket flags
                // [true,false,false] and [false,false,true] give [1,0,1]. This list goes to
                // use.
                val relayActive = List(3) { group ->
                    val any = socketFlags.any { s -> s.contactEn.getOrElse(group) { false } }
                    if (any) 1 else 0
                }
                // Default contacts have polarity, mode and evt all zero, and every socket's action
                // set to 1. en row i holds 1 for each socket whose contactEn has true at i. For
                // example, [true] and [false,true] give [[1,0],[0,1],[0,0]].
                DryContactsWrite(
                    use = relayActive,
                    polarity = List(3) { 0 },
                    mode = List(3) { 0 },
                    action = List(3) {
                        List(numSockets) { 1 }
                    },
                    evt = List(3) { 0 },
                    en = List(3) { i ->
                        List(numSockets) { row ->
                            val flags = socketFlags.getOrNull(row)
                            if (flags?.contactEn?.getOrNull(i) == true) 1 else 0
                        }
                    }
                )
            }

            // Goes through the public sendAutomationRWFromArrays, whose own try already turns send
            // failures into a false result. This catch therefore covers mainly the conversion
            // above.
            sendAutomationRWFromArrays(
                device = device,
                tempEn = tempEnabled,
                vlagaEn = humEnabled,
                svetEn = lightEnabled,
                odnRasp = onceEnabled,
                rozRasp = scheduleEnabled,
                tempEvt = tempEvent,
                vlagaEvt = humEvent,
                svetEvt = lightEvent,
                baseline = baseline,
                ddvigEn = motionEnabled,
                ddvigEvt = motionEvent,
                rozEvt = scheduleEvent,
                odnEvt = onceEvent,
                groups = sourceGroups,
                contacts = dry
            )
        } catch (e: Exception) {
            // Logged with the same WW flags message as the array writer, so both paths read alike
            // in the log.
            logger.logError(
                device.name,
                device.ip,
                "Ошибка при отправке WW (флаги): ${e.message}"
            )
            CommandResult(false, null, device)
        }
    }

    private suspend fun sendAutomationActPatchWork(
        actPatch: JSONObject,
        device: Device
    ): Boolean {
        return try {
            // An empty patch counts as success without contacting the device.
            if (actPatch.length() == 0) return true

            val request = CommandFactory.wwCommand(
                device = device,
                body = actPatch
            )
            // No cache key is passed; the cached RR entry is merged by hand below instead.
            val response = runner.execute(
                device = device,
                cmdRequest = request,
                timeoutMs = 5000
            )
            val success = DeviceResponseParser.isWriteSuccess(response.rawResponse)
            // Unlike the DW and flag writes, a success here does not patch the shell caches, and a
            // rejected write is returned as false without a log line.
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
            // Exceptions are logged and reduced to false, the same outcome as a rejected write.
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (ACT): ${e.message}")
            false
        }
    }
}
