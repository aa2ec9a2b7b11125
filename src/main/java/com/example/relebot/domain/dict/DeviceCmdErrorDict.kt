/*
 * Maps device command error codes to Russian user messages, and returns unknown codes unchanged.
 */
package com.example.relebot.domain.dict

object DeviceCmdErrorDict {
    /**
     * For bad_pin with rc=8, the message names the range 1 to 8, while a null or non-positive rc
     * gives the generic text.
     */
    fun text(code: String, rc: Int? = null): String = when (code) {
        "bad_pin" -> if (rc != null && rc > 0) "Pin должен быть от 1 до $rc" else "Неверный pin"
        "factory_reset_disabled" -> "Сброс до заводских временно отключён"
        "ntp unavailable" -> "NTP недоступен без WiFi"
        "ntp timeout" -> "Таймаут NTP"
        "need_pair" -> "Нужна пара [pin, state]"
        "no_channels" -> "Нет валидных каналов"
        "empty_ch" -> "Каналы пусты"
        "ir_timeout" -> "Таймаут ожидания сигнала"
        else -> code
    }
}
