package com.example.relebot

/**
 * Delegates to loadDevicePort and returns its nullable result unchanged.
 */
internal fun MainActivity.loadCachedDevicePort(deviceIp: String): Int? {
    return loadDevicePort(deviceIp)
}
