/*
 * Builds per-device cache key strings and picks each key's time-to-live by its prefix: keys from
 * automationDr, schedulePool and automationRr get no TTL, and any other key, fullDeviceSettings
 * included, gets TTL_MS.
 */
package com.example.relebot.command

object CommandCacheKeys {
    /** TTL снимка полных настроек устройства. */
    const val TTL_MS: Long = 120_000L

    fun fullDeviceSettings(deviceId: String): String = "rrr:settings-full:$deviceId"

    fun automationDr(deviceId: String): String = "rrr:dr:$deviceId"

    fun schedulePool(deviceId: String): String = "rrr:schedule,single:$deviceId"

    fun automationRr(deviceId: String): String = "rrr:flags,live:$deviceId"

    fun shellKeys(deviceId: String): List<String> =
        listOf(automationDr(deviceId), schedulePool(deviceId), automationRr(deviceId))

    /** null = кэш без TTL. */
    fun ttlMsFor(key: String): Long? = when {
        // These prefixes must match the builders above exactly; if a builder's prefix changes, its
        // keys fall through to the 120000 ms TTL.
        key.startsWith("rrr:dr:") -> null
        key.startsWith("rrr:schedule,single:") -> null
        key.startsWith("rrr:flags,live:") -> null
        else -> TTL_MS
    }
}
