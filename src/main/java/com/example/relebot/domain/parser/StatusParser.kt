/*
 * Parses a device status reply into a DeviceStatus, or returns null unless the reply identifies
 * itself as a status reply. Any parse failure also gives null and is logged. The method builds a
 * readable message, then reads the sensor values leniently from numbers or strings. It also reads
 * the channel and contact arrays, and the name lists padded to fixed counts from ChannelLabels.
 * fromJson is only another entry point to parseStatusJson.
 */
package com.example.relebot.domain.parser

import android.util.Log
import com.example.relebot.command.optDevMsg
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.DeviceStatus
import com.example.relebot.domain.protocol.ProtocolFields
import org.json.JSONObject

/**
 * Парсинг ответа статуса устройства.
 */
object StatusParser {

    /**
     * Both values arrive trimmed and are compared without regard to case, so "rw" with "Status"
     * also matches.
     */
    private fun isStatusResponse(devMsg: String, action: String): Boolean =
        devMsg.equals("RW", ignoreCase = true) && action.equals("status", ignoreCase = true)

    fun fromJson(jsonStr: String): DeviceStatus? = parseStatusJson(jsonStr)

    fun parseStatusJson(jsonStr: String): DeviceStatus? {
        return try {
            val json = JSONObject(jsonStr)
            val devMsg = json.optDevMsg().trim()
            val action = json.optString("action", "").trim()
            // Other kinds of reply are rejected before any further field is read.
            if (!isStatusResponse(devMsg, action)) return null
            val name = json.optString("name", "")
            val actualTime = ProtocolFields.optDateTime(json)
            val tsync = ProtocolFields.optTsync(json)
            val deviceMessage = ProtocolFields.optMsg(json)
            // Priority runs from the device's text, to a clock failure when tsync is 0, to the
            // time, to the name alone; for example, name "A", no msg, tsync 1 and time "12:00"
            // give "A ответил, время -12:00".
            val msg = when {
                deviceMessage.isNotBlank() -> deviceMessage
                tsync == 0 -> "$name Часы сбой"
                actualTime.isNotBlank() -> "$name ответил, время -$actualTime"
                name.isNotBlank() -> "$name ответил"
                else -> ""
            }
            // Sensor readings are null when absent, while the arrays below become empty lists
            // instead.
            val t = optDoubleFlexible(json, "t", "t")
            val h = optDoubleFlexible(json, "h", "h")
            val l = optIntFlexible(json, "l", "l")
            val te = parseIntArray(json, "te", "te")
            val ve = parseIntArray(json, "ve", "ve")
            val se = parseIntArray(json, "se", "se")
            val roz = parseIntArray(json, "roz")
            val rr = parseIntArray(json, "rr", "rr")
            val or = parseIntArray(json, "or", "or")
            val mc = parseIntArray(json, "mc", "mc")
            val ceFlat = AutomationParser.parseIntMatrix(json, "ce").let { flat ->
                if (flat.isEmpty()) AutomationParser.parseIntMatrix(json, "ce") else flat
            }
            val cu = parseIntArray(json, "cu")
            val cr = optIntFlexible(json, "cr")
            val cs = optIntFlexible(json, "cs")
            val rc = optIntFlexible(json, "rc", "rc")
            val tz = optIntFlexible(json, "tz")
            // When the array exists, the name lists always have exactly the ChannelLabels count;
            // otherwise they are empty.
            val rn = parseStringArray(json, "rn", "rn", ChannelLabels.ROZ_COUNT)
            val cn = parseStringArray(json, "cn", "cn", ChannelLabels.CONTACT_COUNT)
            DeviceStatus(
                name = name, message = msg,
                gradus = t, vlaga = h, svet = l,
                gradusEn = te, vlagaEn = ve, svetEn = se, roz = roz,
                rozRasp = rr, odnRasp = or, manualControl = mc, contactEn = ceFlat,
                contactUse = cu, contactRaw = cr, contactActive = cs,
                rozCount = rc, tz = tz,
                rozNames = rn, contactNames = cn,
                rawJson = jsonStr
            )
        } catch (e: Exception) {
            // Only the first 200 characters of the input are logged.
            Log.e("StatusParser", "parseStatusJson ERROR: ${e.message}, jsonStr=${jsonStr.take(200)}")
            null
        }
    }

    /**
     * The first key that is present decides the result, so a non-numeric value there returns null
     * without trying key2; a decimal comma is accepted, so "23,5" gives 23.5.
     */
    private fun optDoubleFlexible(o: JSONObject, key1: String, key2: String? = null): Double? {
        for (k in listOfNotNull(key1, key2)) {
            if (!o.has(k)) continue
            val v = o.opt(k)
            return when (v) {
                is Number -> v.toDouble()
                is String -> v.replace(',', '.').toDoubleOrNull()
                else -> null
            }
        }
        return null
    }

    /**
     * Number values are truncated, so 2.7 gives 2, while the string "2.7" gives null because
     * toIntOrNull accepts only whole numbers.
     */
    private fun optIntFlexible(o: JSONObject, key1: String, key2: String? = null): Int? {
        for (k in listOfNotNull(key1, key2)) {
            if (!o.has(k)) continue
            val v = o.opt(k)
            return when (v) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull()
                else -> null
            }
        }
        return null
    }

    /**
     * The first key holding an array wins; non-numeric elements become 0 through optInt, and no
     * array gives an empty list.
     */
    private fun parseIntArray(o: JSONObject, vararg keys: String): List<Int> {
        for (key in keys) {
            val arr = o.optJSONArray(key) ?: continue
            return (0 until arr.length()).map { arr.optInt(it) }
        }
        return listOf()
    }

    /**
     * For example, an expectedCount of 4 with ["a ", " b"] gives ["a", "b", "", ""], and entries
     * past expectedCount are dropped.
     */
    private fun parseStringArray(o: JSONObject, key1: String, key2: String, expectedCount: Int): List<String> {
        val arr = o.optJSONArray(key1) ?: o.optJSONArray(key2) ?: return listOf()
        val out = MutableList(expectedCount) { "" }
        for (i in 0 until minOf(expectedCount, arr.length())) {
            out[i] = arr.optString(i, "").trim()
        }
        return out
    }
}
