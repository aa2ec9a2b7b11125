package com.example.relebot

/**
 * Delegates to loadDevicePort and returns its nullable result unchanged.
 */
internal fun MainActivity.loadDevicePortReference(deviceKey: String): Int? {
    return loadDevicePort(deviceKey)
}
