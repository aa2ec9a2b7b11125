/*
 * Sends a JSON command as one UTF-8 datagram to the given address on the fallback port. It reuses
 * the engine's shared socket when that socket is open, and otherwise uses a short-lived socket
 * with broadcast enabled.
 */
package com.example.relebot.udp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun UdpEngine.sendBroadcastCommand(
    json: String,
    address: InetAddress
) {
    withContext(Dispatchers.IO) {
        try {
            val payload = json.toByteArray(StandardCharsets.UTF_8)
            val packet = DatagramPacket(payload, payload.size, address, sendPortFallback)

            val currentSocket = udpSocket
            if (currentSocket != null && !currentSocket.isClosed) {
                udpSendMutex.withLock {
                    // Broadcast is turned on only for this send and is restored afterwards. This
                    // happens under the send lock, so other sends on the shared socket never see
                    // the flag changed.
                    val previous = currentSocket.broadcast
                    if (!previous) {
                        currentSocket.broadcast = true
                    }
                    currentSocket.send(packet)
                    if (!previous) {
                        currentSocket.broadcast = previous
                    }
                }
            } else {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    socket.send(packet)
                }
            }
        } catch (_: Exception) {
        }
    }
}
