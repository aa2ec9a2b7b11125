/*
 * Waits for a buffered packet from any IP whose DevMsg is "MN" and which passes predicate, then
 * takes it out of responseBuffers and returns it, or null after timeoutMs. Each poll scans under
 * responseBufferMutex, then relocks to delete the match.
 */
package com.example.relebot.udp

import com.example.relebot.command.optDevMsg
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Busca nel buffer se è arrivato un qualsiasi pacchetto con DevMsg="MN" da qualsiasi IP
 * che soddisfi il predicate, entro timeoutMs. Polling ogni [UdpEngine.awaitPollDelayMs] ms.
 */
suspend fun UdpEngine.awaitAnyMnResponseFromBuffer(
    timeoutMs: Long,
    predicate: (UdpInbound, JSONObject) -> Boolean
): UdpInbound? {
    // With timeoutMs of zero or less the loop never runs, so null is returned without scanning.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        var found: UdpInbound? = null
        responseBufferMutex.withLock {
            loop@ for ((_, byDevMsg) in responseBuffers) {
                for ((_, list) in byDevMsg) {
                    for (inbound in list) {
                        val json = runCatching { JSONObject(inbound.payload) }.getOrNull()
                        // A missing DevMsg becomes an empty string, so such packets never match
                        // "MN".
                        val devMsg = json?.optDevMsg()?.orEmpty().orEmpty()
                        if (json != null && devMsg == "MN" && predicate(inbound, json)) {
                            found = inbound
                            // The labelled break leaves all three loops at the first match in map
                            // iteration order.
                            break@loop
                        }
                    }
                }
            }
        }
        val inbound = found
        if (inbound != null) {
            val devMsg = try {
                // The removal key is derived again from the payload, with "UNKNOWN" when absent,
                // empty or unparsable.
                JSONObject(inbound.payload).optDevMsg()?.takeIf { it.isNotEmpty() } ?: "UNKNOWN"
            } catch (e: Exception) {
                "UNKNOWN"
            }
            val ip = inbound.fromIp
            responseBufferMutex.withLock {
                responseBuffers[ip]?.get(devMsg)?.remove(inbound)
                // Emptied lists, then emptied IP maps, are dropped so later scans skip them.
                if (responseBuffers[ip]?.get(devMsg)?.isEmpty() == true) responseBuffers[ip]?.remove(devMsg)
                if (responseBuffers[ip]?.isEmpty() == true) responseBuffers.remove(ip)
            }
            return inbound
        }
        delay(awaitPollDelayMs)
    }
    return null
}
