/*
 * Groups the client, access-point and device settings, derives the active Wi-Fi mode from the
 * device record, and merges shared controller fields into a per-mode network profile for the
 * screens.
 */
package com.example.relebot.domain.model

/** Настройки клиента, точки доступа и устройства вместе с исходными ответами. */
data class DeviceSettingsBundle(
    val client: DeviceSettings,
    val ap: DeviceSettings,
    val device: DeviceSettings,
    val rawClientResponse: String? = null,
    val rawApResponse: String? = null,
    val rawDeviceResponse: String? = null
) {
    /**
     * Only apType 1 selects CLIENT, and any other value falls back to AP.
     */
    val activeMode: WifiMode
        get() = if (device.apType == 1) WifiMode.CLIENT else WifiMode.AP

    val verPo: String? get() = device.verPo

    fun networkProfile(mode: WifiMode): DeviceSettings = when (mode) {
        WifiMode.CLIENT -> client
        WifiMode.AP -> ap
    }

    /** Профиль для экранов настроек: сеть + общие идентификаторы контроллера. */
    fun networkProfileForUi(mode: WifiMode): DeviceSettings =
        networkProfile(mode).copy(
            name = device.name,
            port = device.port,
            verPo = device.verPo,
            maxUserId = device.maxUserId,
            hasMaxUserIdKey = device.hasMaxUserIdKey,
            mqttUse = device.mqttUse,
            ssid = when (mode) {
                // In AP mode the device name is shown instead of the stored AP ssid.
                WifiMode.AP -> device.name
                WifiMode.CLIENT -> networkProfile(mode).ssid
            }
        )
}
