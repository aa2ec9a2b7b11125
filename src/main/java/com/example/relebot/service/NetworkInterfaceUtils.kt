/*
 * Scans the device's network interfaces to pick a usable IPv4 address, list every IPv4 address,
 * find the interface whose subnet holds a given IP, and compute a subnet broadcast address. Each
 * call enumerates the interfaces afresh and keeps no state. Failures come back as null or a
 * partial set rather than as exceptions. Subnet checks pack the four address bytes into a
 * big-endian Int and compare them under a prefix mask.
 */
package com.example.relebot.service

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

internal object NetworkInterfaceUtils {
    /**
     * Возвращает IPv4 адрес активного non-loopback интерфейса (link-local адреса пропускаются).
     */
    fun findLocalIpv4Address(): InetAddress? {
        return try {
            // getNetworkInterfaces can return null when the host has no interfaces, and the method
            // returns null then.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null

            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                // Down and loopback interfaces are skipped, and the first matching address in
                // enumeration order wins.
                if (!iface.isUp || iface.isLoopback) continue

                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        // Пропускаем link-local адреса.
                        val hostAddr = addr.hostAddress
                        if (hostAddr != null && !hostAddr.startsWith("169.254.")) {
                            return addr
                        }
                    }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    fun getAllLocalIpAddresses(): Set<String> {
        val out = mutableSetOf<String>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces?.hasMoreElements() == true) {
                val iface = interfaces.nextElement()
                if (!iface.isUp) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address) {
                        // Addresses whose hostAddress is null are skipped by continue.
                        out.add(addr.hostAddress ?: continue)
                    }
                }
            }
        } catch (_: Exception) {}
        // If enumeration throws midway, the addresses collected so far are still returned.
        return out
    }

    /**
     * Находит имя интерфейса (например, "wlan0"), к которому принадлежит deviceIp (по префиксу).
     */
    fun findInterfaceByIp(deviceIp: String): String? {
        return try {
            // getByName also resolves host names, and an IPv6 result yields null.
            val deviceAddr = InetAddress.getByName(deviceIp)
            if (deviceAddr !is Inet4Address) return null

            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (!iface.isUp || iface.isLoopback) continue

                val ifaceAddrs = iface.interfaceAddresses
                for (ia in ifaceAddrs) {
                    val addr = ia.address
                    if (addr !is Inet4Address) continue
                    val prefix = ia.networkPrefixLength.toInt()
                    if (prefix !in 0..32) continue

                    val local = addr.address
                    // Masking with 0xFF stops sign extension, because a byte of 192 is stored as
                    // -64.
                    val localInt = ((local[0].toInt() and 0xFF) shl 24) or
                        ((local[1].toInt() and 0xFF) shl 16) or
                        ((local[2].toInt() and 0xFF) shl 8) or
                        (local[3].toInt() and 0xFF)
                    val dev = deviceAddr.address
                    val devInt = ((dev[0].toInt() and 0xFF) shl 24) or
                        ((dev[1].toInt() and 0xFF) shl 16) or
                        ((dev[2].toInt() and 0xFF) shl 8) or
                        (dev[3].toInt() and 0xFF)
                    val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
                    if ((localInt and mask) == (devInt and mask)) {
                        return iface.name
                    }
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    fun computeBroadcast(ip: Inet4Address, prefixLen: Int): InetAddress? {
        val mask = if (prefixLen == 0) 0 else (-1 shl (32 - prefixLen))
        return try {
            val octets = ip.address
            val ipInt = ((octets[0].toInt() and 0xFF) shl 24) or
                ((octets[1].toInt() and 0xFF) shl 16) or
                ((octets[2].toInt() and 0xFF) shl 8) or
                (octets[3].toInt() and 0xFF)
            val bc = (ipInt and mask) or (mask.inv())
            val bytes = byteArrayOf(
                ((bc shr 24) and 0xFF).toByte(),
                ((bc shr 16) and 0xFF).toByte(),
                ((bc shr 8) and 0xFF).toByte(),
                (bc and 0xFF).toByte()
            )
            InetAddress.getByAddress(bytes)
        } catch (_: Exception) {
            null
        }
    }
}
