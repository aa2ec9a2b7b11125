/*
 * Takes the first buffered response from one IP, whatever its DevMsg, removes it from
 * responseBuffers and returns its raw payload, or null after timeoutMs, polling every
 * awaitPollDelayMs.
 */
package com.example.relebot.udp

import com.example.relebot.command.optDevMsg
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Busca nel buffer una qualsiasi risposta UDP dal dispositivo (prima presa) e la rimuove dal buffer.
 * Se non trovata entro [timeoutMs], ritorna null.
 */
suspend fun UdpEngine.awaitAnyUdpResponseFromBuffer(timeoutMs: Long, ip: String): String? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        val inbound = responseBufferMutex.withLock {
            // Flattening joins every DevMsg list for this IP, so the pick follows map iteration
            // order with no filtering.
            responseBuffers[ip]?.values?.flatten()?.firstOrNull()
        }
        if (inbound != null) {
            val devMsg = try {
                JSONObject(inbound.payload).optDevMsg()?.takeIf { it.isNotEmpty() } ?: "UNKNOWN"
            } catch (e: Exception) {
                "UNKNOWN"
            }
            responseBufferMutex.withLock {
                // Removal runs in a second locked section; if another caller took the packet
                // meanwhile, remove finds nothing.
                responseBuffers[ip]?.get(devMsg)?.remove(inbound)
                if (responseBuffers[ip]?.get(devMsg)?.isEmpty() == true) responseBuffers[ip]?.remove(devMsg)
                if (responseBuffers[ip]?.isEmpty() == true) responseBuffers.remove(ip)
            }
            return inbound.payload
        }
        delay(awaitPollDelayMs)
    }
    return null
}
