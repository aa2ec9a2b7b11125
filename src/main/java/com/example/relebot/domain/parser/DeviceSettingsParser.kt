/*
 * Turns a settings reply tagged RRR, which may arrive as several JSON parts, into a
 * DeviceSettingsBundle. mergeRrrResponses joins the parts into one JSON string. parseBundleFromRrr
 * then takes the cfg_c, cfg_a and cfg_d blocks from that string and passes each one to
 * parseFromSource, which reads optional keys into nullable fields with matching has-flags.
 * FULL_SETTINGS_BLOCKS lists the block names of the full summary, and FULL_SETTINGS_BLOCK_CHUNKS
 * groups the same names into three chunks. Parse errors produce null rather than an exception.
 */
package com.example.relebot.domain.parser

import com.example.relebot.command.optDevMsg
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.DeviceSettings
import com.example.relebot.domain.model.DeviceSettingsBundle
import org.json.JSONObject

object DeviceSettingsParser {

    /** Блоки полной сводки настроек. */
    val FULL_SETTINGS_BLOCKS = listOf(
        "meta",
        "cfg_c",
        "cfg_a",
        "cfg_d"
    )

    /** meta+cfg_d → cfg_c → cfg_a. */
    val FULL_SETTINGS_BLOCK_CHUNKS = listOf(
        listOf("meta", "cfg_d"),
        listOf("cfg_c"),
        listOf("cfg_a")
    )

    /**
     * Later parts overwrite earlier values for every key except DevMsg, name and prot_v, which
     * keep the first part's value. For example, if two parts both carry cfg_c, the second one
     * wins. Returns null for an empty list, for any part not tagged RRR, or for invalid JSON.
     */
    fun mergeRrrResponses(parts: List<String>): String? {
        if (parts.isEmpty()) return null
        return try {
            val merged = JSONObject()
            for (part in parts) {
                val o = JSONObject(part)
                if (o.optDevMsg() != "RRR") return null
                val keys = o.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    when (key) {
                        // Общие поля берутся из первой части
                        "DevMsg", "name", "prot_v" ->
                            if (!merged.has(key)) merged.put(key, o.get(key))
                        else -> merged.put(key, o.get(key))
                    }
                }
            }
            // The merged result must contain all three config blocks; meta is not required.
            if (!merged.has("cfg_d") ||
                !merged.has("cfg_c") ||
                !merged.has("cfg_a")
            ) {
                return null
            }
            // Makes sure the merged string carries the RRR tag even when no part supplied a DevMsg
            // key.
            if (!merged.has("DevMsg")) merged.put("DevMsg", "RRR")
            merged.toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Requires the RRR tag and all three blocks as JSON objects. The whole input string is stored
     * with each parsed block, and the raw text of each block is kept as well.
     */
    fun parseBundleFromRrr(jsonStr: String): DeviceSettingsBundle? {
        return try {
            val json = JSONObject(jsonStr)
            if (json.optDevMsg() != "RRR") return null
            val cfgD = json.optJSONObject("cfg_d") ?: return null
            val cfgC = json.optJSONObject("cfg_c") ?: return null
            val cfgA = json.optJSONObject("cfg_a") ?: return null
            val settingsD = parseNestedBlock(cfgD, includeApType = true, fullJson = jsonStr)
            DeviceSettingsBundle(
                parseNestedBlock(cfgC, includeApType = false, fullJson = jsonStr),
                parseNestedBlock(cfgA, includeApType = false, fullJson = jsonStr),
                settingsD,
                cfgC.toString(),
                cfgA.toString(),
                cfgD.toString()
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun parseNestedBlock(
        json: JSONObject,
        includeApType: Boolean,
        fullJson: String
    ): DeviceSettings {
        // Only cfg_d reads the "at" key; for the other blocks, or when the key is absent, apType
        // is null.
        val apType = if (includeApType && json.has("at")) json.optInt("at") else null
        return parseFromSource(json, apType, fullJson)
    }

    /**
     * A present key gives its value and an absent key gives null. For dns, uid, ms, du, tdd, dv
     * and iu, a has-flag records whether the key was sent at all. maxUsers defaults to 0 instead
     * of null.
     */
    private fun parseFromSource(json: JSONObject, apType: Int?, jsonStr: String): DeviceSettings {
        val hasDns = json.has("dns")
        // A dns key that is present but empty becomes null while hasDns stays true, so callers can
        // tell "sent empty" apart from "not sent".
        val dns = if (hasDns) json.optString("dns", "").takeIf { it.isNotEmpty() } else null
        val hasUid = json.has("uid")
        val uid = if (hasUid) json.optString("uid", "").takeIf { it.isNotEmpty() } else null
        val maxUsers = if (json.has("max_u")) json.optInt("max_u") else 0
        val hasMs = json.has("ms")
        val ms = if (hasMs && json.opt("ms") != null) json.optInt("ms") else null
        val hasDu = json.has("du")
        val du = if (hasDu) json.optInt("du") else null
        val hasTdd = json.has("tdd")
        val tdd = if (hasTdd) json.optInt("tdd") else null
        val hasDv = json.has("dv")
        val dv = if (hasDv) json.optInt("dv") else null
        val deviceName = json.optString("name", "")
        val port = if (json.has("port")) json.optInt("port") else null
        // A blank firmware string becomes null, while ssid, password and ip stay as empty strings.
        val firmware = json.optString("ver", "").takeIf { it.isNotBlank() }
        val ssid = json.optString("ssid", "")
        val password = json.optString("pw", "")
        val ip = json.optString("ip", "")
        val ipL = if (json.has("ip_l")) json.optString("ip_l", "").takeIf { it.isNotEmpty() } else null
        val dnsL = if (json.has("dns_l")) json.optString("dns_l", "").takeIf { it.isNotEmpty() } else null
        val mu = if (json.has("mu")) json.optInt("mu") else null
        val gu = if (json.has("gu")) json.optInt("gu") else null
        val apn = if (json.has("apn")) json.optString("apn", "").takeIf { it.isNotEmpty() } else null
        val tuUse = if (json.has("tu_use")) json.optInt("tu_use") else null
        val ted = if (json.has("ted")) json.optInt("ted") else null
        val vuUse = if (json.has("vu_use")) json.optInt("vu_use") else null
        val suUse = if (json.has("su_use")) json.optInt("su_use") else null
        val iu = if (json.has("iu")) json.optInt("iu") else null
        val hasIu = json.has("iu")
        val hwT = if (json.has("hw_t")) json.optInt("hw_t") else null
        val hwH = if (json.has("hw_h")) json.optInt("hw_h") else null
        val hwL = if (json.has("hw_l")) json.optInt("hw_l") else null
        val hwD = if (json.has("hw_d")) json.optInt("hw_d") else null
        val hwI = if (json.has("hw_i")) json.optInt("hw_i") else null
        val hwP = if (json.has("hw_p")) json.optInt("hw_p") else null
        // Only a positive rc becomes rozCount; zero or negative values are dropped.
        val rc = if (json.has("rc")) json.optInt("rc", 0) else null
        // For example, rc 4 gives 4, while rc 0 or -1 gives null; a non-numeric rc falls back to 0
        // through optInt and also gives null.
        val rozCount = rc?.takeIf { it > 0 }
        val timeZone = if (json.has("tz")) json.optInt("tz") else null

        // rn and cn always hold exactly ROZ_COUNT and CONTACT_COUNT entries.
        val rn = parseStringArray(json, "rn", ChannelLabels.ROZ_COUNT)
        val cn = parseStringArray(json, "cn", ChannelLabels.CONTACT_COUNT)

        return DeviceSettings(
            apType,
            deviceName,
            port,
            firmware,
            ssid,
            password,
            ip,
            dns,
            ipL,
            dnsL,
            hasDns,
            uid,
            hasUid,
            maxUsers,
            true,
            ms,
            hasMs,
            du,
            hasDu,
            tdd,
            hasTdd,
            dv,
            hasDv,
            mu,
            gu,
            apn,
            tuUse,
            ted,
            vuUse,
            suUse,
            iu,
            hasIu,
            hwT,
            hwH,
            hwL,
            hwD,
            hwI,
            hwP,
            rozCount,
            timeZone,
            rn,
            cn,
            null,
            jsonStr
        )
    }

    /**
     * Always returns size entries. A missing array gives all empty strings, items beyond size are
     * ignored, and short arrays leave trailing empty strings. For example, size 4 with ["a ", "
     * b"] gives ["a", "b", "", ""].
     */
    private fun parseStringArray(json: JSONObject, key: String, size: Int): List<String> {
        val result = MutableList(size) { "" }
        val arr = json.optJSONArray(key) ?: return result
        for (i in 0 until minOf(size, arr.length())) {
            result[i] = arr.optString(i, "").trim()
        }
        return result
    }
}
