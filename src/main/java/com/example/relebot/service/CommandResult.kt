package com.example.relebot.service

import com.example.relebot.Device

/**
 * Обобщённый результат ответа устройства.
 */
data class CommandResult<T>(
    val value: T?,
    val rawResponse: String?,
    val device: Device
)
