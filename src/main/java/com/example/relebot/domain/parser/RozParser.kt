/*
 * Turns the JSON reply to a socket-switch command into a RozResult, or into null when the device
 * reports an error, the reply carries nothing useful, or the text is not valid JSON. parse reads
 * the channel arrays through parseArr. It then builds the message from the device's own text, or
 * from the ok flag and roz state together with the count n and the date-time. errorMessage is the
 * separate path that turns a failed reply into readable text.
 */
package com.example.relebot.domain.parser

import com.example.relebot.domain.dict.DeviceCmdErrorDict
import com.example.relebot.domain.model.RozResult
import com.example.relebot.domain.protocol.ProtocolFields
import org.json.JSONObject

/**
 * Парсер ответов на переключение розеток.
 * Проверяет error, извлекает roz/rr/or, формирует текстовое сообщение.
 */
object RozParser {

    /**
     * Парсит JSON ответа на переключение розеток.
     * @return null — ошибка устройства (error) или пустой ответ, иначе RozResult с текстовым msg
     */
    fun parse(jsonStr: String): RozResult? {
        return try {
            val json = JSONObject(jsonStr)

            // error → null
            if (json.optString("error", "").isNotBlank()) return null

            val roz = parseArr(json, "roz")
            val rr = parseArr(json, "rr", "rr")
            // A missing n counts as 1 and gives the singular wording; n=3 with no date-time gives
            // "Розетки переключены (3)".
            val n = if (json.has("n")) json.optInt("n") else 1
            val datetime = ProtocolFields.optDateTime(json)
            val deviceMessage = ProtocolFields.optMsg(json)

            val msg = when {
                deviceMessage.isNotBlank() -> deviceMessage
                // The built text appears only when ok is set or roz is non-empty; otherwise msg
                // stays empty.
                ProtocolFields.optOk(json) || roz.isNotEmpty() -> {
                    if (n > 1) if (datetime.isNotBlank()) "Розетки переключены ($n) $datetime" else "Розетки переключены ($n)"
                    else if (datetime.isNotBlank()) "Розетка переключена $datetime" else "Розетка переключена"
                }
                else -> ""
            }
            // A reply with neither text nor roz state yields null, even if the other arrays are
            // present.
            if (msg.isBlank() && roz.isEmpty()) return null

            RozResult(
                roz = roz,
                rozRasp = rr,
                message = msg,
                odnRasp = parseArr(json, "or", "or"),
                manualControl = parseArr(json, "mc", "mc"),
                tempEn = parseArr(json, "te", "te"),
                vlagaEn = parseArr(json, "ve", "ve"),
                svetEn = parseArr(json, "se", "se")
            )
        } catch (_: Exception) {
            // Malformed JSON also yields null, so callers cannot tell it apart from a device
            // error.
            null
        }
    }

    /** Расшифровывает ошибку устройства в читаемый текст (через единый справочник) */
    fun errorMessage(jsonStr: String?): String {
        if (jsonStr.isNullOrBlank()) return "ошибка устройства"
        // Any exception while parsing falls back to the same generic text as null or blank input.
        return runCatching {
            val o = JSONObject(jsonStr)
            val code = o.optString("error")
            if (code.isNotBlank()) {
                // rc is passed only when the key exists, so the dictionary gets null rather than 0
                // for an absent count.
                val rc = if (o.has("rc")) o.optInt("rc") else null
                DeviceCmdErrorDict.text(code, rc)
            } else {
                // With no error code, the raw string goes to DeviceResponseParser.errorText.
                DeviceResponseParser.errorText(jsonStr)
            }
        }.getOrDefault("ошибка устройства")
    }

    /**
     * Reads only the first key whose value is a JSON array and ignores later keys; returns an
     * empty list when no key holds an array, and non-numeric elements become 0 through optInt.
     */
    private fun parseArr(obj: JSONObject, vararg keys: String): List<Int> {
        val result = mutableListOf<Int>()
        for (key in keys) {
            val arr = obj.optJSONArray(key) ?: continue
            for (i in 0 until arr.length()) result.add(arr.optInt(i))
            break
        }
        return result
    }
}
