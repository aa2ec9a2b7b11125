/*
 * Runs device commands either over UDP or through the API repository, choosing per device by
 * isApi, and keeps a response cache in front of them. execute picks one of three routes: a cache
 * load when responseCacheKey is given, otherwise a single-flight join keyed by devMsg and device
 * identity, otherwise a direct run. Each run attaches the current Job to inFlightWait, then wraps
 * the work in onOperationStart and onOperationEnd. RRR replies can arrive packed or as numbered
 * parts; over UDP the parts are collected until the declared count is reached and then merged.
 * Shell cache entries can be patched from a write delta instead of being fetched again.
 */
package com.example.relebot.command

import com.example.relebot.Device
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.protocol.RrrMultipart
import com.example.relebot.udp.UdpCommunication
import com.example.relebot.udp.UdpInbound
import com.example.relebot.udp.UdpSingleFlight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Executa comandos (UDP ou API) e mantém o cache de respostas.
 */
class CommandExecutor(
    private val udpCommunication: UdpCommunication,
    private val apiCommandRepository: ApiCommandRepository,
    private val udpSingleFlight: UdpSingleFlight,
    private val responseCache: CommandResponseCache = CommandResponseCache(),
    private val inFlightWait: InFlightCommandWait = InFlightCommandWait(),
    private val onOperationStart: () -> Unit = {},
    private val onOperationEnd: () -> Unit = {}
) {
    companion object {
        const val DEFAULT_TIMEOUT_MS = 5_000L
        const val LONG_TIMEOUT_MS = 30_000L
        const val IR_READ_TIMEOUT_MS = 65_000L
        private const val API_POLL_INTERVAL_MS = 1_000L
        const val API_DEFAULT_TIMEOUT_MS = 120_000L
    }

    // Only API devices are raised to the floor; UDP keeps the caller's value. For example, an API
    // call with 5000 becomes 120000, while 130000 stays 130000.
    private fun resolveTimeoutMs(device: Device, timeoutMs: Long): Long {
        if (!device.isApi) return timeoutMs
        // Via API, o timeout nunca fica abaixo de API_DEFAULT_TIMEOUT_MS.
        return maxOf(timeoutMs, API_DEFAULT_TIMEOUT_MS)
    }

    // Integer division by the poll interval gives the attempt count: 120000 gives 120 attempts,
    // and 500 gives 0, which is raised to 1.
    private fun apiMaxAttempts(timeoutMs: Long): Int =
        (timeoutMs / API_POLL_INTERVAL_MS).toInt().coerceAtLeast(1)

    fun invalidateResponseCache(key: String) {
        responseCache.invalidate(key)
    }

    fun invalidateShellCache(deviceId: String) {
        responseCache.invalidateShell(deviceId)
    }

    // The delta is skipped when it is blank, is not valid JSON, or is not reported as a write
    // success. Otherwise it is merged into every shell key of the device through
    // ShellCachePatcher.
    fun patchShellCaches(deviceId: String, deltaJson: String?) {
        if (deltaJson.isNullOrBlank()) return
        val delta = runCatching { JSONObject(deltaJson) }.getOrNull() ?: return
        if (!DeviceResponseParser.isWriteSuccess(deltaJson)) return
        CommandCacheKeys.shellKeys(deviceId).forEach { key ->
            responseCache.update(key) { shell -> ShellCachePatcher.mergeFlagsInto(shell, delta) }
        }
    }

    fun updateCachedResponse(key: String, transform: (JSONObject) -> Unit): Boolean =
        responseCache.update(key, transform)

    fun forceNextCacheRefresh(key: String) {
        responseCache.forceNextRefresh(key)
    }

    fun peekCachedResponse(responseCacheKey: String): String? =
        responseCache.peek(responseCacheKey)

    suspend fun loadWithCache(responseCacheKey: String, fetch: suspend () -> String?): String? =
        responseCache.load(responseCacheKey, fetch)

    /**
     * @param responseCacheKey quando informado, a execução passa pelo cache de respostas.
     */
    suspend fun execute(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        useSingleFlight: Boolean = true,
        singleFlightKey: String? = null,
        responseCacheKey: String? = null,
        predicate: ((UdpInbound, JSONObject?) -> Boolean)? = null
    ): String? {
        // The default key joins devMsg and commandIdentity, so concurrent identical commands to
        // the same device share one run when single-flight applies.
        val flightKey = singleFlightKey ?: "${cmdRequest.devMsg}:${device.commandIdentity()}"

        suspend fun run(): String? {
            // The Job is attached before onOperationStart, so the in-flight wait already sees this
            // coroutine when the operation is reported as started.
            inFlightWait.attach(coroutineContext[Job])
            onOperationStart()
            try {
                val effectiveTimeoutMs = resolveTimeoutMs(device, timeoutMs)
                return if (device.isApi) {
                    executeViaApi(device, cmdRequest, effectiveTimeoutMs)
                } else {
                    executeViaUdp(
                        device,
                        cmdRequest,
                        effectiveTimeoutMs,
                        predicate
                    )
                }
            } finally {
                // Running in finally keeps start and end paired even on timeout, exception or
                // cancellation.
                onOperationEnd()
            }
        }

        // A cache key takes precedence: when it is present, useSingleFlight is ignored and the
        // cache's load decides whether run is called.
        return when {
            responseCacheKey != null -> responseCache.load(responseCacheKey) { run() }
            useSingleFlight -> udpSingleFlight.runOrJoin(flightKey) { run() }
            else -> run()
        }
    }

    /**
     * Comandos RW não usam single-flight. Via UDP, aguarda no buffer o echo da ação esperada.
     */
    suspend fun executeRwAction(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        expectedAction: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): String? {
        // API devices go through execute without single-flight or a cache key, so expectedAction
        // plays no part on this route.
        if (device.isApi) {
            return execute(
                device = device,
                cmdRequest = cmdRequest,
                timeoutMs = timeoutMs,
                useSingleFlight = false
            )
        }
        // The UDP route bypasses both the cache and single-flight, and it returns only the payload
        // of the echo that matches expectedAction, or null.
        inFlightWait.attach(coroutineContext[Job])
        onOperationStart()
        try {
            return udpCommunication.sendRwActionAndAwait(
                ip = device.ip,
                requestJson = cmdRequest.json,
                expectedAction = expectedAction,
                timeoutMs = timeoutMs
            )?.payload
        } finally {
            onOperationEnd()
        }
    }

    private suspend fun executeViaUdp(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        timeoutMs: Long,
        predicate: ((UdpInbound, JSONObject?) -> Boolean)?
    ): String? {
        // devMsg must match first. A caller predicate then replaces the source-IP check entirely;
        // without one, the packet must come from device.ip.
        val effectivePredicate: (UdpInbound, JSONObject?) -> Boolean = { pkt, root ->
            val devMsg = root?.optDevMsg().orEmpty()
            when {
                devMsg != cmdRequest.devMsg -> false
                predicate != null -> predicate(pkt, root)
                else -> pkt.fromIp == device.ip
            }
        }

        val firstInbound = udpCommunication.sendCommandAndAwaitResponseFromBuffer(
            ip = device.ip,
            requestJson = cmdRequest.json,
            timeoutMs = timeoutMs,
            predicate = effectivePredicate
        ) ?: return null

        // A reply that is not JSON is returned raw, with no RRR handling.
        val firstRoot = runCatching { JSONObject(firstInbound.payload) }.getOrNull()
            ?: return firstInbound.payload

        when {
            cmdRequest.devMsg != "RRR" -> return firstInbound.payload

            // A packed multipart reply arrives whole in one packet and is expanded without waiting
            // for more packets.
            RrrMultipart.hasPackedMp(firstRoot) ->
                return RrrMultipart.expandPackedOrPass(firstRoot).toString()

            // A single-packet RRR reply still passes through expandPackedOrPass when it carries p
            // or msq; otherwise the raw payload is returned.
            !RrrMultipart.needsUdpCollect(firstRoot) -> {
                return if (firstRoot.has("p") || firstRoot.has("msq")) {
                    RrrMultipart.expandPackedOrPass(firstRoot).toString()
                } else {
                    firstInbound.payload
                }
            }
        }

        val collected = mutableListOf(firstRoot)
        val firstSeq = RrrMultipart.mpSeq(firstRoot)
        // A missing ps counts as 1, so collected already satisfies the count and the loop below
        // does not run.
        val total = firstRoot.optInt("ps", 1)
        // The collection window is a fresh timeoutMs counted from after the first reply, so the
        // total wait can approach twice timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs

        // Aceita apenas partes da mesma sequência que ainda não foram recebidas.
        val multipartPredicate: (UdpInbound, JSONObject?) -> Boolean = { pkt, root ->
            when {
                root == null -> false
                !effectivePredicate(pkt, root) -> false
                // A negative firstSeq means the first part had no sequence, so parts are then
                // accepted whatever their sequence.
                firstSeq >= 0 && RrrMultipart.mpSeq(root) != firstSeq -> false
                !root.has("p") -> false
                else -> {
                    val idx = root.optInt("p", -1)
                    // Stored parts without p read as -2, so they never match an incoming index.
                    // For example, with p=0 already collected, another p=0 is rejected and p=1 is
                    // accepted.
                    collected.none { it.optInt("p", -2) == idx }
                }
            }
        }

        while (collected.size < total && System.currentTimeMillis() < deadline) {
            // Coercing to at least 1 ms keeps the wait positive when the deadline is reached
            // between the loop check and this line.
            val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1L)
            val pktInbound = udpCommunication.awaitResponseFromBuffer(
                ip = device.ip,
                command = cmdRequest.devMsg,
                timeoutMs = remaining,
                predicate = multipartPredicate
            ) ?: break
            // A part that matched but cannot be parsed ends collection; the count check below then
            // decides the result.
            val pktRoot = runCatching { JSONObject(pktInbound.payload) }.getOrNull() ?: break
            collected.add(pktRoot)
        }

        // An incomplete set yields null and drops the collected parts. For example, with ps=3 and
        // only two parts received, the result is null.
        if (collected.size < total) return null
        return RrrMultipart.mergeParts(collected).toString()
    }

    private suspend fun executeViaApi(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        timeoutMs: Long
    ): String? {
        // The device name stands in when there is no apiDeviceId; a blank id returns null without
        // calling the repository.
        val deviceId = device.apiDeviceId ?: device.name
        if (deviceId.isBlank()) return null

        return withContext(Dispatchers.IO) {
            try {
                val jsonObject = JSONObject(cmdRequest.json)
                val map = JsonMapConverter.jsonObjectToMap(jsonObject)
                val result = apiCommandRepository.sendCommandViaApiAndGetResponse(
                    deviceId,
                    map,
                    device.name,
                    apiMaxAttempts(timeoutMs)
                ) ?: return@withContext null

                // RRR handling mirrors the UDP route, but with no part collection: the API result
                // is treated as complete.
                if (cmdRequest.devMsg != "RRR") return@withContext result
                val rootJson = runCatching { JSONObject(result) }.getOrNull() ?: return@withContext result
                when {
                    RrrMultipart.hasPackedMp(rootJson) ->
                        RrrMultipart.expandPackedOrPass(rootJson).toString()
                    !rootJson.has("p") && !rootJson.has("msq") ->
                        result
                    else ->
                        RrrMultipart.expandPackedOrPass(rootJson).toString()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine can stop; any other failure,
                // such as invalid request JSON or a repository error, becomes null.
                throw e
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Envio sem aguardar resposta. */
    suspend fun sendFireAndForget(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        useSingleFlight: Boolean = true,
        singleFlightKey: String? = null
    ) {
        // Uses the same default key scheme as execute.
        val flightKey = singleFlightKey ?: "${cmdRequest.devMsg}:${device.commandIdentity()}"

        // Unlike the other routes, this one does not attach the Job to inFlightWait; it only fires
        // the start and end callbacks.
        val send: suspend () -> Unit = {
            onOperationStart()
            try {
                if (device.isApi) {
                    sendFireAndForgetViaApi(device, cmdRequest)
                } else {
                    udpCommunication.sendGenericCommand(device.ip, cmdRequest.json)
                }
            } finally {
                onOperationEnd()
            }
        }

        if (useSingleFlight) {
            udpSingleFlight.runOrJoin(flightKey) { send() }
        } else {
            send()
        }
    }

    /** Escuta pacotes UDP do aparelho sem enviar comando. */
    suspend fun awaitAnyResponse(device : Device, timeoutMs: Long = DEFAULT_TIMEOUT_MS) : String? {
        // There is no listening on the API route, so API devices get null immediately and neither
        // callback fires.
        if ( device.isApi ) {
            return null
        }
        inFlightWait.attach(coroutineContext[Job])
        onOperationStart()
        try {
            return udpCommunication.awaitAnyUdpResponseFromBuffer(device.ip, timeoutMs)
        } finally {
            onOperationEnd()
        }
    }

    private suspend fun sendFireAndForgetViaApi(device: Device, cmdRequest: CommandFactory.CommandRequest) {
        val deviceId = device.apiDeviceId ?: device.name
        // A blank id returns without sending. Exceptions thrown inside the IO block never reach
        // the caller.
        if (deviceId.isBlank()) return

        withContext(Dispatchers.IO) {
            try {
                val jsonObject = JSONObject(cmdRequest.json)
                val map = JsonMapConverter.jsonObjectToMap(jsonObject)
                apiCommandRepository.sendCommandViaApi(deviceId, map, device.name)
            } catch (_: Exception) {
                // Falhas da API são ignoradas.
            }
        }
    }
}
