/*
 * Polls a per-IP, per-command buffer of received UDP messages on the IO dispatcher until an entry
 * passes the caller's predicate or the timeout ends, then removes that entry. It returns null on
 * timeout.
 */
package com.example.relebot.udp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun UdpEngine.awaitResponseFromBuffer(
    ip: String,
    command: String,
    timeoutMs: Long,
    predicate: (UdpInbound, JSONObject?) -> Boolean
): UdpInbound? = withContext(Dispatchers.IO) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        val found = responseBufferMutex.withLock {
            responseBuffers[ip]?.get(command)
                ?.firstOrNull { candidate ->
                    val parsed = runCatching { JSONObject(candidate.payload) }.getOrNull()
                    predicate(candidate, parsed)
                }
        }

        if (found != null) {
            // Removes the match, then drops the command list and the IP map once each becomes
            // empty.
            responseBufferMutex.withLock {
                responseBuffers[ip]?.get(command)?.remove(found)
                if (responseBuffers[ip]?.get(command)?.isEmpty() == true) {
                    responseBuffers[ip]?.remove(command)
                }
                if (responseBuffers[ip]?.isEmpty() == true) {
                    responseBuffers.remove(ip)
                }
            }
            return@withContext found
        }

        delay(awaitPollDelayMs)
    }
    null
}
