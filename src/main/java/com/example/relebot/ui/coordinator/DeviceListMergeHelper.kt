package com.example.relebot.ui.coordinator

import com.example.relebot.Device

object DeviceListMergeHelper {

    // API devices are keyed by their API id, falling back to the name when the id is blank.
    fun dedupeApiDevices(devices: List<Device>): List<Device> {
        val seen = LinkedHashSet<String?>()
        return devices.filter { device ->
            if (!device.isApi) return@filter true
            val key = device.apiDeviceId?.takeIf { it.isNotBlank() } ?: device.name
            // add returns false for a key already seen, so only the first device per key is kept;
            // non-API devices always pass.
            seen.add(key)
        }
    }

    // UDP devices are keyed by IP, or by name when the IP is blank.
    fun dedupeUdpDevices(devices: List<Device>): List<Device> {
        val seenIps = LinkedHashSet<String>()
        val seenNames = LinkedHashSet<String>()
        return devices.filter { device ->
            if (device.isApi) return@filter true
            if (device.ip.isBlank()) {
                seenNames.add(device.name)
            } else {
                seenIps.add(device.ip)
            }
        }
    }

    fun combineApiAndUdp(
        apiDevices: List<Device>,
        udpDevices: List<Device>,
    ): List<Device> {
        val udpWithoutApi = udpDevices.filterNot { it.isApi }
        // UDP devices come first, then API devices, each in its own first-seen order.
        return dedupeUdpDevices(udpWithoutApi) + dedupeApiDevices(apiDevices)
    }
}
