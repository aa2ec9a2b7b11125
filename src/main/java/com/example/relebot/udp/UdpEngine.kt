/*
 * Buffers incoming UDP replies per sender IP and per command, and sends JSON commands through one
 * shared datagram socket. A receive job fills the buffers through addToResponseBuffer, and callers
 * wait for replies by polling them under responseBufferMutex. A matched entry is removed as it is
 * returned, so each reply can be consumed once. A cleanup job drops entries by age, and a
 * per-command cap limits buffer growth. configureUdpPorts sets the ports that sends fall back to.
 */
package com.example.relebot.udp

import com.example.relebot.command.optDevMsg
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UdpEngine(
    private val maxBufferSizePerCommand: Int = 50,
    private val bufferCleanupMaxAgeMs: Long = 10_000L,
    private val bufferCleanupIntervalMs: Long = 5_000L,
    internal val awaitPollDelayMs: Long = 50L,
    internal val socketTimeoutDelayMs: Long = 10L
) {
    /**
     * Keyed by sender IP, then by the command name taken from the payload with optDevMsg
     * ("UNKNOWN" if it is empty or parsing fails). Each list is in arrival order, oldest first.
     * Any access must hold responseBufferMutex.
     */
    internal val responseBuffers = mutableMapOf<String, MutableMap<String, MutableList<UdpInbound>>>()
    internal val responseBufferMutex = Mutex()
    /**
     * Serializes sends on the shared socket, so a broadcast-flag change and its send are not
     * interleaved with another send.
     */
    internal val udpSendMutex = Mutex()

    private var udpReceiverJob: Job? = null
    private var bufferCleanupJob: Job? = null
    internal var udpSocket: DatagramSocket? = null

    internal var devicePortResolver: ((String) -> Int?)? = null
    internal var sendPortFallback: Int = 0

    fun configureUdpPorts(sendPort: Int, resolveDevicePort: (String) -> Int?) {
        sendPortFallback = sendPort
        devicePortResolver = resolveDevicePort
    }

    fun startUdpReceiver(
        scope: CoroutineScope,
        listenPort: Int,
        socketStepTimeoutMs: Long,
        onSocketChanged: (DatagramSocket?) -> Unit
    ) {
        // Calling this again while the job exists does nothing. stop() resets the field, so the
        // receiver can be started again.
        if (udpReceiverJob != null) return
        // The loop (UdpReceiveLoop.kt) binds the socket, hands it to this engine and
        // buffers every non-empty datagram until the job is cancelled.
        udpReceiverJob = scope.launch(Dispatchers.IO) {
            udpReceiveLoop(onSocketChanged, listenPort, socketStepTimeoutMs, this@UdpEngine)
        }
    }

    fun startBufferCleanupJob(scope: CoroutineScope) {
        if (bufferCleanupJob != null) return
        bufferCleanupJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val now = System.currentTimeMillis()
                    var removedCount = 0
                    val emptyIps = mutableSetOf<String>()
                    // Empty entries are only recorded during iteration and removed afterwards,
                    // because removing map keys inside forEach would fail the iteration.
                    val emptyBufferCommands = mutableMapOf<String, MutableSet<String>>()
                    responseBufferMutex.withLock {
                        responseBuffers.forEach { (ip, commandBuffers) ->
                            commandBuffers.forEach { (command, responses) ->
                                val beforeSize = responses.size
                                // Uses a strict comparison. With the defaults (10,000 ms age,
                                // 5,000 ms interval), an entry received at t=0 survives a pass at
                                // exactly 10,000 and may stay about 15 s.
                                responses.removeAll { now - it.receivedAtMs > bufferCleanupMaxAgeMs }
                                removedCount += beforeSize - responses.size
                                if (responses.isEmpty()) {
                                    emptyBufferCommands.getOrPut(ip) { mutableSetOf() }.add(command)
                                }
                            }
                            // This check runs before emptied command lists are removed below. An
                            // IP whose lists all emptied in this pass therefore keeps its empty
                            // map until the next pass.
                            if (commandBuffers.isEmpty()) {
                                emptyIps.add(ip)
                            }
                        }
                        emptyBufferCommands.forEach { (ip, commands) ->
                            commands.forEach { command ->
                                responseBuffers[ip]?.remove(command)
                            }
                        }
                        emptyIps.forEach { responseBuffers.remove(it) }
                    }
                } catch (e: Exception) {
                    // A failed pass is retried on the next interval
                }
                delay(bufferCleanupIntervalMs)
            }
        }
    }

    /**
     * Cancels both jobs and reports a null socket to the callback. The buffers keep their
     * contents.
     */
    fun stop(onSocketChanged: (DatagramSocket?) -> Unit = {}) {
        udpReceiverJob?.cancel()
        udpReceiverJob = null
        bufferCleanupJob?.cancel()
        bufferCleanupJob = null
        onSocketChanged(null)
    }

    /**
     * Empties the list but keeps its key, so later replies for this IP and command go into the
     * same list.
     */
    suspend fun clearResponseBuffer(ip: String, command: String) = withContext(Dispatchers.IO) {
        responseBufferMutex.withLock {
            val buffer = responseBuffers[ip]?.get(command)
            buffer?.clear()
        }
    }

    suspend fun clearResponseBuffersForCommand(command: String) = withContext(Dispatchers.IO) {
        responseBufferMutex.withLock {
            responseBuffers.values.forEach { deviceBuffers ->
                deviceBuffers[command]?.clear()
                if (deviceBuffers[command]?.isEmpty() == true) {
                    deviceBuffers.remove(command)
                }
            }
            // filterValues builds a new map, so removing these keys does not disturb the
            // iteration.
            val emptyIps = responseBuffers.filterValues { it.isEmpty() }.keys
            emptyIps.forEach { responseBuffers.remove(it) }
        }
    }

    suspend fun addToResponseBuffer(inbound: UdpInbound) = withContext(Dispatchers.IO) {
        responseBufferMutex.withLock {
            val command = try {
                val json = JSONObject(inbound.payload)
                json.optDevMsg().ifEmpty { "UNKNOWN" }
            } catch (e: Exception) {
                "UNKNOWN"
            }
            val commandBuffers = responseBuffers.getOrPut(inbound.fromIp) { mutableMapOf() }
            val buffer = commandBuffers.getOrPut(command) { mutableListOf() }
            buffer.add(inbound)
            // Drops the oldest entries. With the default cap of 50, the 51st reply evicts index 0.
            // Because each add trims, removeCount is normally 1.
            if (buffer.size > maxBufferSizePerCommand) {
                val removeCount = buffer.size - maxBufferSizePerCommand
                repeat(removeCount) { buffer.removeAt(0) }
            }
        }
    }

    suspend fun awaitResponseFromBuffer(
        ip: String,
        command: String,
        timeoutMs: Long,
        predicate: (UdpInbound, JSONObject) -> Boolean
    ): UdpInbound? = withContext(Dispatchers.IO) {
        // A timeoutMs of zero or less skips the loop and returns null without looking at the
        // buffer.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val match = responseBufferMutex.withLock {
                // A missing buffer is not an error: polling continues, because the receiver may
                // create it before the deadline.
                val buffer = responseBuffers[ip]?.get(command) ?: return@withLock null
                // Returns the oldest entry that is valid JSON and passes the predicate, and
                // removes it under the same lock so no other waiter gets it.
                buffer.firstOrNull { matches(it, predicate) }?.also { buffer.remove(it) }
            }
            if (match != null) return@withContext match
            delay(awaitPollDelayMs)
        }
        null
    }

    suspend fun clearAndAwaitResponseFromBuffer(
        ip: String,
        command: String,
        timeoutMs: Long,
        predicate: (UdpInbound, JSONObject) -> Boolean
    ): UdpInbound? {
        // Clearing first means only replies buffered after this point can match, not stale ones
        // from earlier requests.
        clearResponseBuffer(ip, command)
        return awaitResponseFromBuffer(ip, command, timeoutMs, predicate)
    }

    suspend fun awaitAnyUdpResponseFromBuffer(ip: String, timeoutMs: Long): String? =
        withContext(Dispatchers.IO) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val payload = responseBufferMutex.withLock {
                    // Ignores the command key and does no JSON check. It takes the oldest entry of
                    // the first non-empty list, in the order commands were first seen for this IP.
                    responseBuffers[ip]?.values?.firstOrNull { it.isNotEmpty() }?.removeAt(0)?.payload
                }
                if (payload != null) return@withContext payload
                delay(awaitPollDelayMs)
            }
            null
        }

    suspend fun awaitAnyMnResponseFromBuffer(
        timeoutMs: Long,
        predicate: (UdpInbound, JSONObject) -> Boolean
    ): UdpInbound? = withContext(Dispatchers.IO) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val match = responseBufferMutex.withLock {
                var found: UdpInbound? = null
                // Scans every IP and command in insertion order. The first predicate match wins
                // and both loops stop.
                for (commandBuffers in responseBuffers.values) {
                    for (buffer in commandBuffers.values) {
                        val candidate = buffer.firstOrNull { matches(it, predicate) } ?: continue
                        buffer.remove(candidate)
                        found = candidate
                        break
                    }
                    if (found != null) break
                }
                found
            }
            if (match != null) return@withContext match
            delay(awaitPollDelayMs)
        }
        null
    }

    suspend fun sendGenericCommand(ip: String, json: String, port: Int? = null) = withContext(Dispatchers.IO) {
        // With no socket bound yet, the command is silently not sent.
        val socket = udpSocket ?: return@withContext
        // Port precedence is the explicit argument, then the resolver's value, then
        // sendPortFallback. For example, if port is null and the resolver returns null,
        // sendPortFallback is used, which is 0 until configureUdpPorts runs.
        val targetPort = port ?: devicePortResolver?.invoke(ip) ?: sendPortFallback
        val data = json.toByteArray(Charsets.UTF_8)
        udpSendMutex.withLock {
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), targetPort))
        }
    }

    suspend fun sendBroadcastCommand(address: InetAddress, json: String) = withContext(Dispatchers.IO) {
        val socket = udpSocket ?: return@withContext
        val data = json.toByteArray(Charsets.UTF_8)
        udpSendMutex.withLock {
            // The broadcast flag stays set on the shared socket after this call. The destination
            // port is always sendPortFallback.
            socket.broadcast = true
            socket.send(DatagramPacket(data, data.size, address, sendPortFallback))
        }
    }

    // Payloads that are not valid JSON never match
    private fun matches(inbound: UdpInbound, predicate: (UdpInbound, JSONObject) -> Boolean): Boolean {
        // Callers run this while holding responseBufferMutex, so each payload is parsed again on
        // every poll.
        val json = try {
            JSONObject(inbound.payload)
        } catch (e: Exception) {
            return false
        }
        return predicate(inbound, json)
    }
}
