package com.example.relebot

data class Device(
    val name: String,
    val ip: String,
    val port: Int? = null,
    val protocolVersion: String? = null,
    val channel: DeviceChannel = DeviceChannel.UDP,
    val apiDeviceId: String? = null,
    val isOnline: Boolean = false,
    val rozNames: List<String> = emptyList(),
    val contactNames: List<String> = emptyList(),
    val accessRole: String? = null,
    val accessPerms: Int? = null,
) {
    val isApi: Boolean get() = channel == DeviceChannel.API
    val isUdp: Boolean get() = channel == DeviceChannel.UDP

    // Владелец: любое UDP-устройство, либо API-устройство без роли или с ролью "owner".
    val isAccessOwner: Boolean get() = !isApi || accessRole == null || accessRole == "owner"

    // Идентичность для команд: для API id важнее display-name, для UDP — "имя@ip".
    fun commandIdentity(): String = if (isApi) (apiDeviceId ?: name) else "$name@$ip"

    fun matches(other: Device): Boolean {
        // API devices match only on a non-null apiDeviceId, so two API devices that both lack an
        // id never match. A UDP device never matches an API device.
        if (isApi && other.isApi) return apiDeviceId != null && apiDeviceId == other.apiDeviceId
        if (!isApi && !other.isApi) return ip == other.ip && name == other.name
        return false
    }

    fun supportsProtocolVersion(minVersion: String): Boolean {
        val pv = protocolVersion ?: return false
        return compareProtocolVersions(pv, minVersion) >= 0
    }

    // Поддержка чтения IR требует протокола v1.1+
    fun supportsIrRead(): Boolean = supportsProtocolVersion("1.1")

    companion object {
        // Сравнивает версии протокола (формат: "X.Y")
        private fun compareProtocolVersions(v1: String, v2: String): Int {
            // Parts are compared as integers, so "1.10" is newer than "1.9". Non-numeric parts are
            // dropped, and only the first two parts count, so "1.1.5" equals "1.1".
            val v1Parts = v1.split(".").mapNotNull { it.toIntOrNull() }
            val v2Parts = v2.split(".").mapNotNull { it.toIntOrNull() }

            // A version with no numeric part compares as equal, which makes
            // supportsProtocolVersion return true for it.
            if (v1Parts.isEmpty() || v2Parts.isEmpty()) return 0

            // Сравниваем первую часть
            if (v1Parts[0] != v2Parts[0]) return v1Parts[0].compareTo(v2Parts[0])

            // Сравниваем вторую часть (если она есть)
            val v1Second = v1Parts.getOrNull(1) ?: 0
            val v2Second = v2Parts.getOrNull(1) ?: 0
            return v1Second.compareTo(v2Second)
        }
    }
}
