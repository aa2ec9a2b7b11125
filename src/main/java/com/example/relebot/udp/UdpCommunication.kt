/*
 * Sends JSON commands over UDP through a UdpEngine and waits for matching replies that the engine
 * keeps in buffers keyed by IP and command. A send clears that buffer, sends the request, then
 * waits on the buffer with a predicate until the wait ends, and the result may be null. The buffer
 * key is the request's dev-message field, or "UNKNOWN" if that field is missing or empty. Most
 * other members forward straight to the engine through the aliased helper functions.
 */
package com.example.relebot.udp

import com.example.relebot.command.optDevMsg
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
// The helper files hold the fuller versions of these UdpEngine members (one-off socket when the
// receiver's is closed, MN-only scan, non-JSON payloads seen as null, emptied buckets dropped).
// A member of the same name wins a plain call, so they are imported under names of their own.
import com.example.relebot.udp.awaitAnyMnResponseFromBuffer as awaitMnFromBuffer
import com.example.relebot.udp.awaitAnyUdpResponseFromBuffer as awaitAnyFromBuffer
import com.example.relebot.udp.awaitResponseFromBuffer as awaitFromBuffer
import com.example.relebot.udp.sendBroadcastCommand as sendBroadcastOrOneOff
import com.example.relebot.udp.sendGenericCommand as sendGenericOrOneOff

/**
 * onSentLog is called on the Main dispatcher with a null device name, and only when
 * sendCommandAndAwaitResponseFromBuffer gets a logMessage.
 */
class UdpCommunication(
    private val udpEngine: UdpEngine,
    private val onSentLog: (deviceName: String?, ip: String, command: String, message: String) -> Unit
) {
    companion object {
        /**
         * Wait used when the caller gives no timeout: five seconds.
         */
        private const val DEFAULT_TIMEOUT_MS = 5_000L
    }

    // Only one command at a time sends and awaits its buffered response.
    private val commandAwaitMutex = Mutex()

    /**
     * The lock is held across the clear, the send and the wait, so two concurrent callers cannot
     * clear each other's buffer or take each other's reply.
     */
    suspend fun sendCommandAndAwaitResponseFromBuffer(
        ip: String,
        requestJson: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        logMessage: String? = null,
        predicate: (inbound: UdpInbound, root: JSONObject?) -> Boolean
    ): UdpInbound? = commandAwaitMutex.withLock {
        withContext(Dispatchers.IO) {
            val command = extractCommand(requestJson)
            // Clearing before the send drops earlier replies for this IP and command, so a stale
            // one cannot satisfy the predicate.
            udpEngine.clearResponseBuffer(ip, command)
            udpEngine.sendGenericOrOneOff(requestJson, ip, null)
            if (logMessage != null) {
                // The log callback runs on Main, and the wait then continues on IO.
                withContext(Dispatchers.Main) {
                    onSentLog(null, ip, command, logMessage)
                }
            }
            udpEngine.awaitFromBuffer(ip, command, timeoutMs, predicate)
        }
    }

    suspend fun sendRwActionAndAwait(
        ip: String,
        requestJson: String,
        expectedAction: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): UdpInbound? = withContext(Dispatchers.IO) {
        val command = extractCommand(requestJson)
        udpEngine.clearResponseBuffer(ip, command)
        udpEngine.sendGenericOrOneOff(requestJson, ip, null)
        // A reply is accepted only if its dev message equals the command, its action matches
        // expectedAction ignoring case ("write" accepts "WRITE"), and it came from the target IP.
        // A null root gives "", and command is never empty, so such a reply is never accepted.
        udpEngine.awaitFromBuffer(ip, command, timeoutMs) { inbound, root ->
            val matchesCommand = (root?.optDevMsg() ?: "") == command
            if (!matchesCommand) return@awaitFromBuffer false
            val action = root?.optString("action", "") ?: ""
            action.equals(expectedAction, ignoreCase = true) && inbound.fromIp == ip
        }
    }

    suspend fun awaitAnyMnResponseFromBuffer(
        timeoutMs: Long,
        predicate: (UdpInbound, JSONObject) -> Boolean
    ): UdpInbound? = udpEngine.awaitMnFromBuffer(timeoutMs, predicate)

    suspend fun awaitAnyUdpResponseFromBuffer(ip: String, timeoutMs: Long): String? =
        udpEngine.awaitAnyFromBuffer(timeoutMs, ip)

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
    ): UdpInbound? = udpEngine.awaitFromBuffer(ip, command, timeoutMs, predicate)

    fun startBufferCleanupJob(scope: CoroutineScope) {
        udpEngine.startBufferCleanupJob(scope)
    }

    suspend fun sendGenericCommand(ip: String, json: String, port: Int? = null) =
        udpEngine.sendGenericOrOneOff(json, ip, port)

    suspend fun sendBroadcastCommand(address: InetAddress, json: String) =
        udpEngine.sendBroadcastOrOneOff(json, address)

    /**
     * The key is never empty: "{}" or text that fails to parse both give "UNKNOWN".
     */
    private fun extractCommand(requestJson: String): String = try {
        JSONObject(requestJson).optDevMsg().ifEmpty { "UNKNOWN" }
    } catch (_: Exception) {
        "UNKNOWN"
    }
}
