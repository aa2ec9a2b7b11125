package com.example.relebot.domain.parser

import com.example.relebot.Device
import com.example.relebot.command.optDevMsg
import org.json.JSONObject

/**
 * Парсинг ответов устройства в модели.
 * Только парсинг полей, передаёт результат вызывающему.
 */
object DeviceParser {
    
    /**
     * Извлекает версию протокола из JSON строки.
     */
    fun extractProtocolVersion(jsonStr: String): String? {
        // Any parse failure gives null instead of throwing.
        return try {
            val obj = JSONObject(jsonStr)
            val pv = obj.optString(
                "prot_v",
                ""
            )
            // A blank prot_v is treated the same as a missing one.
            if (pv.isNotBlank()) pv else null
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Обновляет устройство версией протокола из ответа.
     * Если версия изменилась, возвращает обновленное устройство.
     * Также помечает устройство как онлайн при успешном ответе.
     */
    fun updateProtocolVersion(device: Device, jsonStr: String): Device {
        val protocolVersion = extractProtocolVersion(jsonStr)
        // A response that carries no version never clears a stored one. Every response marks the
        // device online.
        return if (protocolVersion != null && device.protocolVersion != protocolVersion) {
            device.copy(protocolVersion = protocolVersion, isOnline = true)
        } else if (!device.isOnline) {
            device.copy(isOnline = true)
        } else {
            // The same instance is returned when nothing changed, so callers can compare by
            // reference.
            device
        }
    }
    
    /**
     * Парсит ответ на MN запрос в Device модель.
     * Возвращает null если парсинг не удался.
     */
    fun parseMnDevice(jsonStr: String, ip: String, port: Int?): Device? {
        // Malformed JSON and any other exception give null.
        return try {
            val json = JSONObject(jsonStr)
            
            val devMsg = json.optDevMsg()
            
            val name = json.optString("name", "")
            val protocolVersion = json.optString(
                "prot_v",
                ""
            ).takeIf { it.isNotBlank() }
            
            // Both the MN message and a non-blank name are required; an unnamed device is
            // rejected.
            if (devMsg == "MN" && name.isNotBlank()) {
                Device(
                    name = name,
                    ip = ip,
                    port = port,
                    protocolVersion = protocolVersion,
                    isOnline = true
                )
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
