package com.example.relebot.udp

import com.example.relebot.command.optDevMsg
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UdpCommunication(
    private val udpEngine: UdpEngine,
    private val onSentLog: (dispositivo: String?, ip: String, emisor: String, mensaje: String) -> Unit
) {
    companion object {
        private const val DEFAULT_TIMEOUT_MS = 5_000L
    }

    // Only one command at a time sends and awaits its buffered response.
    private val commandAwaitMutex = Mutex()

    /**
     * The mutex is held across both send and await, so a second caller waits until this response
     * arrives or the timeout ends.
     */
    suspend fun sendCommandAndAwaitResponseFromBuffer(
        ip: String,
        requestJson: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        logMessage: String? = null,
        predicate: (inbound: UdpInbound, root: JSONObject?) -> Boolean
    ): UdpInbound = commandAwaitMutex.withLock {
        withContext(Dispatchers.IO) {
            val command = extractCommand(requestJson)
            // Clear before sending so that a reply left over from an earlier request to the same
            // ip and command cannot satisfy this wait.
            udpEngine.clearResponseBuffer(ip, command)
            udpEngine.sendGenericCommand(ip, requestJson)
            if (logMessage != null) {
                // The log callback always runs on the main dispatcher.
                withContext(Dispatchers.Main) {
                    onSentLog(null, ip, command, logMessage)
                }
            }
            udpEngine.awaitResponseFromBuffer(ip, command, timeoutMs, predicate)
        }
    }

    /**
     * Unlike the method above, this takes no mutex, so it can run alongside a buffered command.
     */
    suspend fun sendRwActionAndAwait(
        ip: String,
        requestJson: String,
        expectedAction: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): UdpInbound = withContext(Dispatchers.IO) {
        val command = extractCommand(requestJson)
        udpEngine.clearResponseBuffer(ip, command)
        udpEngine.sendGenericCommand(ip, requestJson)
        // A reply counts only if its devMsg equals the sent command, its action matches ignoring
        // case, and it came from the same ip.
        udpEngine.awaitResponseFromBuffer(ip, command, timeoutMs) { inbound, root ->
            val matchesCommand = (root?.optDevMsg() ?: "") == command
            if (!matchesCommand) return@awaitResponseFromBuffer false
            val action = root?.optString("action", "") ?: ""
            action.equals(expectedAction, ignoreCase = true) && inbound.fromIp == ip
        }
    }

    suspend fun awaitAnyMnResponseFromBuffer(
        timeoutMs: Long,
        predicate: (UdpInbound, JSONObject) -> Boolean
    ): UdpInbound = udpEngine.awaitAnyMnResponseFromBuffer(timeoutMs, predicate)

    suspend fun awaitAnyUdpResponseFromBuffer(ip: String, timeoutMs: Long): String =
        udpEngine.awaitAnyUdpResponseFromBuffer(ip, timeoutMs)

    suspend fun clearResponseBuffer(ip: String, command: String) =
        udpEngine.clearResponseBuffer(ip, command)

    suspend fun clearResponseBuffersForCommand(command: String) =
        udpEngine.clearResponseBuffersForCommand(command)

    suspend fun addToResponseBuffer(inbound: UdpInbound) =
        udpEngine.addToResponseBuffer(inbound)

    suspend fun awaitResponseFromBuffer(
        ip: String,
        command: String,
        timeoutMs: Long,
        predicate: (UdpInbound, JSONObject?) -> Boolean
    ): UdpInbound = udpEngine.awaitResponseFromBuffer(ip, command, timeoutMs, predicate)

    fun startBufferCleanupJob(scope: CoroutineScope) {
        udpEngine.startBufferCleanupJob(scope)
    }

    suspend fun sendGenericCommand(ip: String, json: String, port: Int? = null) =
        udpEngine.sendGenericCommand(ip, json, port)

    suspend fun sendBroadcastCommand(address: InetAddress, json: String) =
        udpEngine.sendBroadcastCommand(address, json)

    /**
     * Malformed JSON or an empty devMsg yields "UNKNOWN", so all such requests share one buffer
     * key.
     */
    private fun extractCommand(requestJson: String): String = try {
        JSONObject(requestJson).optDevMsg().ifEmpty { "UNKNOWN" }
    } catch (_: Exception) {
        "UNKNOWN"
    }
}
