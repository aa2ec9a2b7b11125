package com.example.relebot.ui.util

import com.example.relebot.Device

/** Подпись канала связи устройства (строка под именем в списке и в блоке информации). */
object DeviceChannelLabels {
    fun subtitle(device: Device): String =
        if (device.isApi) "Через сервер (API)"
        else "Wi‑Fi: ${device.ip}" + (device.port?.let { ":$it" } ?: "")
}
