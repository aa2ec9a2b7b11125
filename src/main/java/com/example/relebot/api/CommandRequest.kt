/*
 * Pairs a device id with a command map whose values, unlike those in history items, cannot be
 * null.
 */
package com.example.relebot.api

data class CommandRequest(val device_id: String, val command: Map<String, Any>)
