/*
 * Declares device-command logging: free-form messages, plus sent, received and error entries with
 * an optional device name and IP.
 */
package com.example.relebot.service

/**
 * Логгер команд устройств.
 */
interface CommandLogger {
    fun log(message: String)
    fun logSent(deviceName: String?, deviceIp: String?, command: String, message: String? = null)
    fun logReceived(deviceName: String?, deviceIp: String?, payload: String)
    fun logError(deviceName: String?, deviceIp: String?, message: String)
}
