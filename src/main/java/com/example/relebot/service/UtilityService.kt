/*
 * Sends maintenance and diagnostic commands to one device at a time on the IO dispatcher. Each
 * request is built by CommandFactory and run through the shared DeviceCommandRunner, and received
 * text or errors go to CommandLogger. Most methods wrap the raw response in a CommandResult and
 * turn any exception into a result with null data instead of rethrowing. measureLink times an echo
 * round trip and records successes in LinkQualityStore, and sendUtilityCommand reuses it for ECHO.
 * fetchGraphValues pages through the device archive until a per-period point target is met, then
 * merges and transforms the points with GraphDataParser.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UtilityService(
    private val runner: DeviceCommandRunner,
    private val logger: CommandLogger
) {

    /**
     * Outcome of one echo round trip; txBytes and rxBytes are string lengths in characters, not
     * encoded byte counts.
     */
    data class LinkCheckResult(
        val ok: Boolean,
        val rttMs: Long,
        val txBytes: Int,
        val rxBytes: Int,
        val rawResponse: String?,
        val device: Device
    ) {
        /**
         * Combined traffic per second of round trip, e.g. 100 sent plus 400 received in 250 ms
         * gives 500 * 1000 / 250 = 2000; an rtt of zero or less yields 0 instead of dividing by
         * zero.
         */
        val approxBps: Long
            get() = if (rttMs <= 0) 0L else ((txBytes + rxBytes) * 1000L) / rttMs
    }

    suspend fun sendUtilityCommand(
        device: Device,
        command: String
    ): CommandResult<String> = withContext(Dispatchers.IO) {
        try {
            // Matching is case-insensitive, and any name not handled below is sent lowercased as
            // an rw command, so "Foo" goes out as "foo".
            val cmd = command.uppercase()
            if (cmd == "ECHO") {
                val link = measureLink(device)
                // ECHO skips the runner call below and goes through measureLink, so it also
                // updates link-quality statistics; the echo text serves as both data and raw
                // response.
                return@withContext CommandResult(link.rawResponse, link.rawResponse, link.device)
            }
            val commandRequest = when (cmd) {
                "PN" -> CommandFactory.rrrCommand(device, listOf("sys"))
                "LIVE" -> CommandFactory.rwCommand(device, "liv")
                "NTP" -> {
                    // NTP carries the phone's current time as Unix seconds.
                    val epoch = System.currentTimeMillis() / 1000
                    CommandFactory.rwCommand(device, "ntp", mapOf("epoch" to epoch))
                }
                else -> CommandFactory.rwCommand(device, cmd.lowercase())
            }
            // RLY_TEST gets the long timeout from the companion; every other command waits 5 s.
            val timeout = if (cmd == "RLY_TEST") RLY_TEST_TIMEOUT_MS else 5000L
            val res = runner.execute(device, commandRequest, timeoutMs = timeout)
            res.rawResponse?.let {
                logger.logReceived(device.name, device.ip, it)
                // Only when STOP_AUTO got a response is the runner's shell cache for this device's
                // command identity invalidated.
                if (cmd == "STOP_AUTO") {
                    runner.invalidateShellCache(device.commandIdentity())
                }
            }
            CommandResult(res.rawResponse, res.rawResponse, res.device)
        } catch (e: Exception) {
            // The message uses the command as passed in, not the uppercased form, and the result
            // carries the input device.
            logger.logError(device.name, device.ip, "Ошибка команды $command: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    suspend fun measureLink(device: Device): LinkCheckResult = withContext(Dispatchers.IO) {
        val commandRequest = CommandFactory.rwCommand(device, "echo")
        val sentJson = commandRequest.json
        val txBytes = sentJson.length
        // The clock starts after the request is built, so rtt covers only the execute call.
        val start = System.currentTimeMillis()
        try {
            val res = runner.execute(device, commandRequest, timeoutMs = 5000L)
            val rtt = System.currentTimeMillis() - start
            val rx = res.rawResponse?.length ?: 0
            // Only a non-null response counts as success and is recorded in LinkQualityStore; a
            // null one returns ok = false with the measured rtt.
            if (res.rawResponse != null) {
                LinkQualityStore.record(rttMs = rtt, txBytes = txBytes, rxBytes = rx)
                logger.logReceived(device.name, device.ip, res.rawResponse)
                LinkCheckResult(
                    ok = true,
                    rttMs = rtt,
                    txBytes = txBytes,
                    rxBytes = rx,
                    rawResponse = res.rawResponse,
                    device = res.device
                )
            } else {
                LinkCheckResult(
                    ok = false,
                    rttMs = rtt,
                    txBytes = txBytes,
                    rxBytes = 0,
                    rawResponse = null,
                    device = device
                )
            }
        } catch (e: Exception) {
            // Failed attempts still report the time elapsed until the exception but are not
            // recorded in LinkQualityStore.
            val rtt = System.currentTimeMillis() - start
            logger.logError(device.name, device.ip, "Ошибка echo: ${e.message}")
            LinkCheckResult(
                ok = false,
                rttMs = rtt,
                txBytes = txBytes,
                rxBytes = 0,
                rawResponse = null,
                device = device
            )
        }
    }

    suspend fun fetchErrorLog(device: Device): CommandResult<String> =
        withContext(Dispatchers.IO) {
            try {
                // Reads the "err" section through an rrr request; a missing response yields null
                // data without logging an error.
                val commandRequest = CommandFactory.rrrCommand(device, listOf("err"))
                val res = runner.execute(device, commandRequest, timeoutMs = 5000L)
                res.rawResponse?.let {
                    logger.logReceived(device.name, device.ip, it)
                }
                CommandResult(res.rawResponse, res.rawResponse, res.device)
            } catch (e: Exception) {
                logger.logError(device.name, device.ip, "Ошибка чтения журнала ошибок: ${e.message}")
                CommandResult(null, null, device)
            }
        }

    suspend fun clearErrorLog(device: Device): CommandResult<String> =
        withContext(Dispatchers.IO) {
            try {
                // Clearing is the rw command "ec"; any response text is returned as is.
                val commandRequest = CommandFactory.rwCommand(device, "ec")
                val res = runner.execute(device, commandRequest, timeoutMs = 5000L)
                res.rawResponse?.let {
                    logger.logReceived(device.name, device.ip, it)
                }
                CommandResult(res.rawResponse, res.rawResponse, res.device)
            } catch (e: Exception) {
                logger.logError(device.name, device.ip, "Ошибка очистки журнала ошибок: ${e.message}")
                CommandResult(null, null, device)
            }
        }

    suspend fun fetchGraphValues(device: Device, graphType: String, sensor: String): CommandResult<List<Double>> =
        withContext(Dispatchers.IO) {
            // Holds the latest page text so early exits can return it for inspection.
            var lastRawResponse: String? = null
            try {
                val resolvedType = GraphDataParser.resolveGraphType(graphType, sensor)
                // Point target per graph period; an unrecognised period asks for 7 points.
                val targetPoints = when (graphType) {
                    "hourly" -> 24
                    "daily" -> 30
                    "weekly" -> 52
                    "monthly" -> 120
                    "yearly" -> 120
                    else -> 7
                }
                logger.logSent(device.name, device.ip, "RRR", "Запрос графика: $resolvedType")
                val pages = mutableListOf<List<Double>>()
                var nextOffset = 0
                var hasMore = true
                // Request archive pages until the device has no more data or enough points are collected
                while (hasMore && pages.sumOf { it.size } < targetPoints) {
                    val needed = targetPoints - pages.sumOf { it.size }
                    // Asks only for what is still missing, capped by the page size: with 20 of 30
                    // points collected, a page size of 24 gives min(10, 24) = 10.
                    val batchCount = minOf(needed, pageSizeFor(resolvedType))
                    val options = JSONObject().apply {
                        put("ty", resolvedType)
                        put("n", batchCount)
                        put("off", nextOffset)
                    }
                    val params = CommandFactory.rrrCommand(device, listOf("ar"), archive = options)
                    val archiveRes = runner.execute(device, params, timeoutMs = 5000L)
                    // A missing response ends paging with null data and the text of the previous
                    // page.
                    val raw = archiveRes.rawResponse ?: return@withContext CommandResult(null, lastRawResponse, archiveRes.device)
                    lastRawResponse = raw
                    logger.logReceived(device.name, device.ip, raw)
                    val json = JSONObject(raw)
                    if (json.optString("status") == "failed") {
                        return@withContext CommandResult(null, raw, archiveRes.device)
                    }
                    val archRes = GraphDataParser.findArchive(json, resolvedType) ?: return@withContext CommandResult(null, raw, archiveRes.device)
                    val dArray = archRes.optJSONArray("d") ?: return@withContext CommandResult(null, raw, archiveRes.device)
                    // An empty data array ends paging even if "more" was set, which prevents
                    // requesting the same offset forever.
                    if (dArray.length() == 0) break
                    pages.add(GraphDataParser.parseArchiveDataArray(dArray))
                    hasMore = archRes.optBoolean("more", false)
                    // Uses the device's "nx" offset if given, else advances by the count received:
                    // offset 0 with 24 values gives 24.
                    nextOffset = archRes.optInt("nx", nextOffset + dArray.length())
                }
                // Trimmed to the target because a page may return more values than requested.
                val values = GraphDataParser.mergeArchivePages(pages).take(targetPoints)
                if (values.isEmpty()) return@withContext CommandResult(null, lastRawResponse, device)
                CommandResult(GraphDataParser.transformGraphValues(values, graphType), lastRawResponse, device)
            } catch (e: Exception) {
                logger.logError(device.name, device.ip, "Ошибка загрузки графика: ${e.message}")
                // Any exception, including JSON parse failures, drops the already received page
                // text and returns null for both fields.
                CommandResult(null, null, device)
            }
        }

    /**
     * Page size per resolved archive type; exact names are checked alongside prefixes, and
     * anything unmatched pages by 120.
     */
    private fun pageSizeFor(type: String): Int {
        return when {
            type == "dt" -> 180
            type.startsWith("monthly_") -> 120
            type == "wh" -> 52
            type.startsWith("hourly_") -> 24
            else -> 120
        }
    }

    companion object {
        /**
         * Relay test response time limit in milliseconds, far above the 5 s used elsewhere.
         */
        private const val RLY_TEST_TIMEOUT_MS = 35_000L
    }
}
