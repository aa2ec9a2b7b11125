/*
 * Binds a broadcast-capable UDP socket on listenPort and, while the coroutine is active, reads
 * datagrams into one reused 8 KB buffer. Each non-blank trimmed UTF-8 payload becomes a UdpInbound
 * passed to engine.addToResponseBuffer. The socket is stored in engine.udpSocket and reported
 * through onSocketChanged, which receives null once the loop ends. Timeouts and other errors pause
 * for engine.socketTimeoutDelayMs, then the loop retries.
 */
package com.example.relebot.udp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/** Cliente UDP e loop de receção. */
internal suspend fun CoroutineScope.udpReceiveLoop(
    onSocketChanged: (DatagramSocket?) -> Unit,
    listenPort: Int,
    socketStepTimeoutMs: Long,
    engine: UdpEngine,
) {
    try {
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.broadcast = true
            socket.bind(InetSocketAddress(listenPort))
            // A finite timeout makes receive return periodically so that isActive is checked
            // again; zero would wait forever.
            socket.soTimeout = socketStepTimeoutMs.toInt()
            engine.udpSocket = socket
            onSocketChanged(socket)
            val buffer = ByteArray(8192)
            // Counts every datagram, including empty or blank ones that are dropped, so the
            // numbers passed on can skip values.
            var packetNumber = 0L
            while (isActive) {
                try {
                    ensureActive()
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    packetNumber++
                    val n = packet.length
                    if (n > 0) {
                        // Copy only the n received bytes, because the buffer is overwritten by the
                        // next receive.
                        val data = Arrays.copyOf(packet.data, n)
                        // Empty string when the packet carries no address.
                        val ip = packet.address?.hostAddress.orEmpty()
                        val payload =
                            String(data, Charsets.UTF_8).trim()
                        // Aceitar qualquer UDP não vazio.
                        if (payload.isNotBlank()) {
                            engine.addToResponseBuffer(
                                UdpInbound(
                                    fromIp = ip,
                                    payload = payload,
                                    receivedAtMs = System.currentTimeMillis(),
                                    packetNumber = packetNumber,
                                ),
                            )
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    delay(engine.socketTimeoutDelayMs)
                } catch (e: Exception) {
                    // Erro de socket ou de processamento: espera e tenta novamente.
                    delay(engine.socketTimeoutDelayMs)
                }
            }
        }
    } catch (e: Exception) {
        // Falha ao abrir o socket ou fim do loop por erro: termina sem propagar.
    } finally {
        // Runs on every exit path, whether normal, cancelled or failed.
        onSocketChanged(null)
    }
}
