/*
 * Gathers IPv4 broadcast addresses for the phone's up, non-loopback network interfaces. A first
 * pass asks ConnectivityManager for Wi-Fi networks and local-only ones (Wi-Fi Aware, or no
 * internet capability), and turns their interface names into NetworkInterface objects. A second
 * pass walks every interface, filters by name or by that set, and takes each IPv4 address's
 * broadcast. An exception anywhere ends the scan and returns what was gathered up to that point.
 */
package com.example.relebot.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Предоставляет широковещательные адреса для всех подключённых сетей.
 */
class BroadcastAddressProvider(private val context: Context) {
    
    /**
     * @param onlyLanInterfaces если true — использовать только интерфейсы с именем, содержащим "lan" (например, wlan0, lan1),
     *                         иначе — все подходящие интерфейсы (в т.ч. wlan0, ap0 и т.д.).
     */
    fun getAllBroadcastAddresses(onlyLanInterfaces: Boolean = false): List<InetAddress> {
        val broadcastAddresses = mutableListOf<InetAddress>()
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networks = cm?.allNetworks.orEmpty()
            // Interfaces backing Wi-Fi or local-only networks; these serve as a whitelist in the
            // second pass.
            val activeIfaces = mutableSetOf<NetworkInterface>()
            for (network in networks) {
                val caps = cm?.getNetworkCapabilities(network) ?: continue
                val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                // Локальные сети без выхода в интернет (или Wi-Fi Aware)
                val localOnly = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // A mobile network with internet is neither, so its interface is not added here.
                if (isWifi || localOnly) {
                    val link = cm?.getLinkProperties(network)
                    val ifaceName = link?.interfaceName
                    if (ifaceName != null) {
                        try {
                            val iface = NetworkInterface.getByName(ifaceName)
                            if (iface != null) {
                                activeIfaces.add(iface)
                            }
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                }
            }
            // If the system returns no interface enumeration, the result is an empty list.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return broadcastAddresses
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val ifaceName = networkInterface.name
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val nameLower = ifaceName.lowercase()
                // This is a substring match, so "wlan0" also counts as a LAN name.
                val isLanIfaceName = nameLower.contains("lan")
                if (onlyLanInterfaces && !isLanIfaceName) continue
                val isTarget = when {
                    nameLower.startsWith("wlan") -> true
                    nameLower.startsWith("ap") -> true
                    nameLower.startsWith("p2p") -> true
                    isLanIfaceName -> true
                    activeIfaces.contains(networkInterface) -> true
                    else -> false
                }
                // The target filter applies only when the first pass found something; with an
                // empty set, every up, non-loopback interface is kept.
                if (!onlyLanInterfaces && !isTarget && activeIfaces.isNotEmpty()) continue
                networkInterface.interfaceAddresses.forEach { interfaceAddress ->
                    val address = interfaceAddress.address
                    if (address is Inet4Address) {
                        val hostAddr = address.hostAddress ?: ""
                        // Link-local 169.254.x.x addresses are skipped.
                        if (hostAddr.startsWith("169.254.")) return@forEach
                        // When the interface reports no broadcast, one is computed from the prefix
                        // length; a prefix outside 0..32 yields null, and that address is dropped.
                        val broadcast = interfaceAddress.broadcast ?: run {
                            val prefix = interfaceAddress.networkPrefixLength.toInt()
                            if (prefix in 0..32) NetworkInterfaceUtils.computeBroadcast(address, prefix) else null
                        }
                        if (broadcast != null) {
                            broadcastAddresses.add(broadcast)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        // Only the first address for each host string is kept, so two interfaces reporting the
        // same broadcast give one entry.
        return broadcastAddresses
            .distinctBy { it.hostAddress }
    }
    
}
