/*
 * Sends a JSON command as one UTF-8 datagram to a single device by IP. It uses the shared socket
 * when that socket is open, or a temporary non-broadcast socket otherwise, and any exception is
 * swallowed.
 */
package com.example.relebot.udp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun UdpEngine.sendGenericCommand(
    json: String,
    ip: String,
    port: Int?
) {
    withContext(Dispatchers.IO) {
        try {
            val payload = json.toByteArray(StandardCharsets.UTF_8)
            val address = InetAddress.getByName(ip)
            val devicePort = devicePortResolver?.invoke(ip)
            // The port is taken from the explicit argument first, then the resolver's entry for
            // this IP, then the fallback. For example, with port null and the resolver returning
            // null, sendPortFallback is used.
            val resolvedPort = port ?: devicePort ?: sendPortFallback
            val packet = DatagramPacket(payload, payload.size, address, resolvedPort)

            val currentSocket = udpSocket
            if (currentSocket != null && !currentSocket.isClosed) {
                // Serialize sends on the shared socket.
                udpSendMutex.withLock {
                    currentSocket.send(packet)
                }
            } else {
                DatagramSocket().use { socket ->
                    socket.broadcast = false
                    socket.send(packet)
                }
            }
        } catch (_: Exception) {
        }
    }
}
