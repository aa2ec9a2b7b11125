/*
 * Reads the shared fields of controller JSON replies through opt calls with fixed fallbacks, so a
 * missing key yields a default instead of throwing.
 */
package com.example.relebot.domain.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * Общие helpers полей JSON ответов МК.
 */
object ProtocolFields {

    fun optMsg(json: JSONObject): String =
        json.optString("msg", "").ifBlank { json.optString("msg", "") }.trim()

    /**
     * The value is accepted as a boolean, a number or a string. For example, 2 gives true, "TRUE"
     * gives true, and "yes", 0 or an absent key gives false.
     */
    fun optOk(json: JSONObject): Boolean {
        val value = json.opt("ok")
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> false
        }
    }

    /** Массив `err` на верхнем уровне. */
    fun optErrorsArray(json: JSONObject): JSONArray? =
        json.optJSONArray("err") ?: json.optJSONArray("err")

    fun optErrorCount(json: JSONObject): Int =
        if (json.has("n")) json.optInt("n", 0) else json.optInt("n", 0)

    fun optDateTime(json: JSONObject): String =
        json.optString("dtm", "").ifBlank { json.optString("dtm", "") }.trim()

    fun optEpoch(json: JSONObject): Long =
        if (json.has("et")) json.optLong("et", 0L) else json.optLong("et", 0L)

    /**
     * A missing tsync is read as 1, not 0, unlike the other numeric fields here.
     */
    fun optTsync(json: JSONObject): Int =
        if (json.has("tsync")) json.optInt("tsync", 1) else 1
}
