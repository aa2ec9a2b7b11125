package com.example.relebot.api

/** История команд устройства. */
data class DeviceCommandsResponse(
    val device_id: String? = null,
    val commands: List<CommandHistoryItem>? = null
)
