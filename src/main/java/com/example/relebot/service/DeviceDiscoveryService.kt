/*
 * Broadcasts an MN discovery request to every broadcast address the provider returns, then polls
 * the UDP response buffer in short steps until a three-second window ends, turning each valid MN
 * reply into a Device. Replies are screened twice: the buffer predicate rejects IPs already
 * accepted and this host's own addresses, and the payload is parsed again before DeviceParser
 * builds the device using the port from portLoader. The first accepted reply also sets the
 * interface name returned with the list. An exception outside per-reply parsing ends collection
 * early and returns what was found so far.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.optDevMsg
import com.example.relebot.domain.parser.DeviceParser
import com.example.relebot.udp.UdpCommunication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.min

/**
 * Сервис автоматического обнаружения реле устройств в локальной сети.
 */
class DeviceDiscoveryService(
    private val udpCommunication: UdpCommunication,
    private val logger: CommandLogger,
    private val broadcastProvider: BroadcastAddressProvider,
    private val portLoader: (String) -> Int?
) {
    companion object {
        /**
         * The window is measured from startTime, taken before the broadcasts go out, so sending
         * time is counted against it.
         */
        private const val TIMEOUT_MS = 3000L
        /**
         * Caps each buffer wait so the deadline is rechecked often: with 320 ms left, the wait is
         * min(500, 320) = 320 ms.
         */
        private const val SOCKET_STEP_TIMEOUT_MS = 500L
        private const val COMMAND_JSON = "{\"DevMsg\":\"MN\"}"
    }

    /**
     * Пытается обнаружить все устройства в сети.
     *
     * @return пара (список найденных устройств, имя интерфейса, с которого получен первый ответ)
     */
    suspend fun discoverDevices(onlyLanInterfaces: Boolean = false): Pair<List<Device>, String?> = withContext(Dispatchers.IO) {
        val foundDevices = mutableListOf<Device>()
        var responseInterface: String? = null

        try {
            val startTime = System.currentTimeMillis()

            val broadcastAddresses = broadcastProvider.getAllBroadcastAddresses(onlyLanInterfaces)

            logger.logSent(deviceName = null, deviceIp = null, command = "MN")
            // Called before any broadcast is sent, so whatever it clears cannot include replies to
            // this round.
            udpCommunication.clearResponseBuffersForCommand("MN")

            broadcastAddresses.forEach { broadcastAddress ->
                udpCommunication.sendBroadcastCommand(
                    address = broadcastAddress,
                    json = COMMAND_JSON
                )
                // Inserts a 10 ms pause after each address, so ten addresses add about 100 ms
                // before listening starts.
                delay(10)
            }
            val endTime = startTime + TIMEOUT_MS
            val processedIps = mutableSetOf<String>()
            // Used by the predicate so that a reply from one of this host's own addresses is never
            // accepted as a device.
            val localIps = NetworkInterfaceUtils.getAllLocalIpAddresses()

            // Собираем ответы MN до истечения таймаута
            while (true) {
                val remaining = endTime - System.currentTimeMillis()
                if (remaining <= 0L) break
                val socketTimeout = min(SOCKET_STEP_TIMEOUT_MS, remaining)
                val inbound = udpCommunication.awaitAnyMnResponseFromBuffer(socketTimeout) { candidate, obj ->
                    val devMsg = obj?.optDevMsg() ?: ""
                    val name = obj?.optString("name", "") ?: ""
                    val fromIp = candidate.fromIp
                    devMsg == "MN" && name.isNotBlank() && !processedIps.contains(fromIp) && !localIps.contains(fromIp)
                }

                if (inbound == null) {
                    // Нет данных — даём короткую паузу и продолжаем
                    delay(50)
                    continue
                }

                val actualIp = inbound.fromIp
                // Repeats the predicate's check on the IP the buffer actually returned.
                if (processedIps.contains(actualIp)) continue
                val responseJson = inbound.payload

                val device = try {
                    if (responseJson.isBlank()) null else {
                        val json = JSONObject(responseJson)
                        val devMsg = json.optDevMsg()
                        val name = json.optString("name", "")
                        if (devMsg == "MN" && name.isNotBlank()) {
                            // Only the first accepted reply sets the interface, and the lookup
                            // runs before the device is parsed.
                            if (responseInterface == null) {
                                responseInterface = NetworkInterfaceUtils.findInterfaceByIp(actualIp)
                            }
                            DeviceParser.parseMnDevice(
                                responseJson,
                                actualIp,
                                portLoader(actualIp)
                            )
                        } else null
                    }
                } catch (e: Exception) {
                    logger.logError(deviceName = null, deviceIp = actualIp, message = "Ошибка парсинга ответа MN: ${e.message}")
                    null
                }

                if (device != null) {
                    val existingDevice = foundDevices.find { it.ip == device.ip }
                    if (existingDevice == null) {
                        foundDevices.add(device)
                        // An IP is marked as processed only once its device is accepted, so an
                        // unparsable reply does not block a later valid one from the same IP.
                        processedIps.add(actualIp)
                        logger.logReceived(deviceName = device.name, deviceIp = device.ip, payload = responseJson)
                    } else {
                        logger.log("Устройство с IP ${device.ip} уже найдено, пропускаем дубликат")
                    }
                }
            }
        } catch (e: Exception) {
            // При ошибке возвращаем то, что успели найти
        }
        // On timeout or early failure, returns the devices collected so far; the interface stays
        // null if nothing was accepted.
        Pair(foundDevices, responseInterface)
    }
}
