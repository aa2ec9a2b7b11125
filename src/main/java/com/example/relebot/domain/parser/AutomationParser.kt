/*
 * Converts automation JSON replies, keyed by short field names, into domain models. parseIntArray
 * and parseIntMatrix do all raw reading, so a missing key gives an empty list and a non-numeric
 * cell gives 0 rather than an exception. parseDr and parseRr each read the chain mode once, from
 * "cm" with "sc" as the fallback, and pass it to parseSourceGroups as the default for every group
 * field that is absent. Contact channels are built from parallel per-channel arrays, and sensor
 * thresholds are read through a per-type table of key names. No state is kept between calls.
 */
package com.example.relebot.domain.parser

import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.DRY_CONTACT_COUNT
import com.example.relebot.domain.model.DryContactChannel
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.model.sanitizeContactHoldMinutes
import com.example.relebot.domain.protocol.AutomationActFlags
import org.json.JSONObject

/**
 * Парсинг ответов автоматизации в доменные модели.
 */
object AutomationParser {

    /**
     * A missing key or a non-array value gives an empty list, and optInt turns non-numeric
     * elements into 0.
     */
    fun parseIntArray(json: JSONObject, key: String): List<Int> {
        val result = mutableListOf<Int>()
        json.optJSONArray(key)?.let { arr ->
            for (i in 0 until arr.length()) result.add(arr.optInt(i))
        }
        return result
    }

    /** Parses 2D int array; rows that are not arrays become empty lists. */
    fun parseIntMatrix(json: JSONObject, key: String): List<List<Int>> {
        // Rows keep their positions, so row i always belongs to channel i, even when a row is not
        // an array.
        val arr = json.optJSONArray(key) ?: return emptyList()
        val rows = mutableListOf<List<Int>>()
        for (i in 0 until arr.length()) {
            val child = arr.optJSONArray(i)
            if (child != null) {
                // Non-numeric cells become 0, as in parseIntArray.
                rows.add((0 until child.length()).map { child.optInt(it) })
            } else {
                rows.add(emptyList())
            }
        }
        return rows
    }

    /** Parses contact fields into a list of 3 DryContactChannel. */
    fun parseContacts(json: JSONObject): List<DryContactChannel> {
        // Each key holds one entry per channel at the same index.
        val cu = parseIntArray(json, "cu")
        val cp = parseIntArray(json, "cp")
        val cmo = parseIntArray(json, "cmo")
        val ca = parseContactAction(json)
        val cx = parseIntArray(json, "cx")
        val ce = parseIntMatrix(json, "ce")
        val tct = parseIntMatrix(json, "tct")
        // An empty list, not three zeroed channels, is returned only when cu, cp, ce and ca are
        // all absent. cmo, cx or tct on their own do not create channels.
        if (cu.isEmpty() && cp.isEmpty() && ce.isEmpty() && ca.isEmpty()) return emptyList()
        // Short arrays are padded with defaults. For example, cu=[1] gives channel 0 use 1 and
        // channels 1 and 2 use 0.
        return (0 until DRY_CONTACT_COUNT).map { i ->
            DryContactChannel(
                use = cu.getOrElse(i) { 0 },
                polarity = cp.getOrElse(i) { 0 },
                mode = cmo.getOrElse(i) { 0 },
                action = ca.getOrElse(i) { emptyList() },
                evt = cx.getOrElse(i) { 0 },
                en = ce.getOrElse(i) { emptyList() },
                hold = tct.getOrElse(i) { emptyList() }.map { sanitizeContactHoldMinutes(it) },
            )
        }
    }

    /** Parses contact action matrix or flat per-channel array (expanded to 3×5). */
    fun parseContactAction(json: JSONObject): List<List<Int>> {
        val arr = json.optJSONArray("ca") ?: return emptyList()
        if (arr.length() == 0) return emptyList()
        // The shape is judged by the first element only: if it is an array, the whole value is
        // read as a matrix.
        if (arr.optJSONArray(0) != null) {
            // Every non-zero cell becomes 1, so actions are stored as 0/1 flags.
            return parseIntMatrix(json, "ca").map { row ->
                row.map { if (it == 0) 0 else 1 }
            }
        }
        // optInt(it, 1) turns missing or non-numeric entries into 1. So [0] becomes [0,1,1], and
        // each value is copied five times: [[0,0,0,0,0],[1,1,1,1,1],[1,1,1,1,1]].
        val flat = (0 until DRY_CONTACT_COUNT).map { if (arr.optInt(it, 1) == 0) 0 else 1 }
        return flat.map { act -> List(5) { act } }
    }

    /**
     * "cm" is used first, and "sc" is read only when "cm" is missing or empty.
     */
    private fun parseChainMode(json: JSONObject): List<Int> =
        parseIntArray(json, "cm").ifEmpty { parseIntArray(json, "sc") }

    /**
     * An empty array under the key also falls back, not only an absent key.
     */
    private fun parseGroupOrFallback(json: JSONObject, fallback: List<Int>, key: String): List<Int> =
        parseIntArray(json, key).ifEmpty { fallback }

    fun parseSourceGroups(json: JSONObject, legacyChain: List<Int>): SourceGroupFlags {
        val cgRaw = parseIntMatrix(json, "cg")
        // Missing cg rows are filled with legacyChain up to DRY_CONTACT_COUNT, but a cg row that
        // exists and is empty stays empty, because getOrElse only covers absent indexes.
        val cg = when {
            cgRaw.isNotEmpty() -> (0 until DRY_CONTACT_COUNT).map { cgRaw.getOrElse(it) { legacyChain } }
            legacyChain.isNotEmpty() -> (0 until DRY_CONTACT_COUNT).map { legacyChain }
            else -> emptyList()
        }
        return SourceGroupFlags(
            rozGrp = parseGroupOrFallback(json, legacyChain, "rg"),
            tempGrp = parseGroupOrFallback(json, legacyChain, "tg"),
            vlagaGrp = parseGroupOrFallback(json, legacyChain, "vg"),
            svetGrp = parseGroupOrFallback(json, legacyChain, "sg"),
            ddvigGrp = parseGroupOrFallback(json, legacyChain, "dg"),
            contactGrp = cg,
        )
    }

    /**
     * Holds the JSON key names for one sensor's first and second condition sets.
     */
    private data class SensorKeys(
        val uslovie: String, val value: String, val action: String, val gister: String,
        val uslovie2: String, val value2: String, val action2: String, val gister2: String,
    )

    private fun sensorKeys(type: AutomationType): SensorKeys? = when (type) {
        AutomationType.TEMP -> SensorKeys("tu", "tv", "ta", "tgi", "tu2", "tv2", "ta2", "tgi2")
        AutomationType.VLAGA -> SensorKeys("vu", "vv", "va", "vgi", "vu2", "vv2", "va2", "vgi2")
        AutomationType.SVET -> SensorKeys("su", "sv", "sa", "sgi", "su2", "sv2", "sa2", "sgi2")
        /**
         * DDVIG has no threshold keys, so parseSensorSettings and parseDrSingle return null for
         * it.
         */
        AutomationType.DDVIG -> null
    }

    private fun parseSensorSettings(
        json: JSONObject,
        type: AutomationType,
        rozCount: Int?,
    ): AutomationSettings? {
        val k = sensorKeys(type) ?: return null
        // Settings are built only when the condition key or the value key exists. The other six
        // keys may be absent and then give empty lists.
        if (!json.has(k.uslovie) && !json.has(k.value)) return null
        return AutomationSettings(
            type = type,
            uslovie = parseIntArray(json, k.uslovie),
            value = parseIntArray(json, k.value),
            action = parseIntArray(json, k.action),
            gister = parseIntArray(json, k.gister),
            uslovie2 = parseIntArray(json, k.uslovie2),
            value2 = parseIntArray(json, k.value2),
            action2 = parseIntArray(json, k.action2),
            gister2 = parseIntArray(json, k.gister2),
            rozCount = rozCount,
        )
    }

    /** Single-frame parse → AutomationDrResponse. */
    fun parseDr(json: JSONObject): AutomationDrResponse {
        // A missing, zero or negative rc gives null, so only a positive count is passed on.
        val rc = json.optInt("rc", 0).takeIf { it > 0 }
        val (temp, vlaga, svet) = parseDrSettingsTriple(json)
        // Read once and reused as the fallback for sensorCombine and for every source group.
        // sensorCombine prefers "sc" while chainMode prefers "cm", so the two differ when both
        // keys are present.
        val chainMode = parseChainMode(json)
        return AutomationDrResponse(
            rozCount = rc,
            tempEn = parseIntArray(json, "te"),
            vlagaEn = parseIntArray(json, "ve"),
            svetEn = parseIntArray(json, "se"),
            tempEvt = parseIntArray(json, "tx"),
            vlagaEvt = parseIntArray(json, "vx"),
            svetEvt = parseIntArray(json, "sx"),
            odnRasp = parseIntArray(json, "or"),
            rozRasp = parseIntArray(json, "rr"),
            sensorCombine = parseIntArray(json, "sc").ifEmpty { chainMode },
            chainMode = chainMode,
            groups = parseSourceGroups(json, chainMode),
            ddvigEn = parseIntArray(json, "de"),
            ddvigEvt = parseIntArray(json, "dx"),
            rozEvt = parseIntArray(json, "rx"),
            odnEvt = parseIntArray(json, "ox"),
            contacts = parseContacts(json),
            contactRaw = json.optInt("cr", 0),
            temp = temp,
            vlaga = vlaga,
            svet = svet,
        )
    }

    /** Parses full response into temp, vlaga, svet settings. @see parseDr */
    fun parseDrSettingsTriple(json: JSONObject): Triple<AutomationSettings?, AutomationSettings?, AutomationSettings?> {
        // Uses the same rc rule as parseDr, so both paths put the same rozCount into the settings.
        val rc = json.optInt("rc", 0).takeIf { it > 0 }
        return Triple(
            parseSensorSettings(json, AutomationType.TEMP, rc),
            parseSensorSettings(json, AutomationType.VLAGA, rc),
            parseSensorSettings(json, AutomationType.SVET, rc),
        )
    }

    /**
     * Delegates directly to parseDrSettingsTriple, so its output matches parseDr's temp, vlaga and
     * svet.
     */
    @Deprecated("Use parseDr", ReplaceWith("parseDr(json).let { Triple(it.temp, it.vlaga, it.svet) }"))
    fun parseDrAll(json: JSONObject): Triple<AutomationSettings?, AutomationSettings?, AutomationSettings?> =
        parseDrSettingsTriple(json)

    /**
     * Reads a single sensor type with the same positive-only rc rule.
     */
    fun parseDrSingle(json: JSONObject, type: AutomationType): AutomationSettings? =
        parseSensorSettings(json, type, json.optInt("rc", 0).takeIf { it > 0 })

    /** Parses rr → AutomationRRResponse. */
    fun parseRr(json: JSONObject): AutomationRRResponse {
        // Same positive-only rule as parseDr.
        val rc = json.optInt("rc", 0).takeIf { it > 0 }
        // Here chainMode prefers "cm", unlike the sc field of parseDr.
        val chainMode = parseChainMode(json)
        // Unlike parseDr, this response has no sensor thresholds and no sensorCombine, and it adds
        // actFlags, which AutomationActFlags.fromRr reads from the same JSON.
        return AutomationRRResponse(
            tempEn = parseIntArray(json, "te"),
            vlagaEn = parseIntArray(json, "ve"),
            svetEn = parseIntArray(json, "se"),
            tempEvt = parseIntArray(json, "tx"),
            vlagaEvt = parseIntArray(json, "vx"),
            svetEvt = parseIntArray(json, "sx"),
            ddvigEn = parseIntArray(json, "de"),
            odnRasp = parseIntArray(json, "or"),
            rozRasp = parseIntArray(json, "rr"),
            rozCount = rc,
            chainMode = chainMode,
            groups = parseSourceGroups(json, chainMode),
            ddvigEvt = parseIntArray(json, "dx"),
            rozEvt = parseIntArray(json, "rx"),
            odnEvt = parseIntArray(json, "ox"),
            contacts = parseContacts(json),
            contactRaw = json.optInt("cr", 0),
            actFlags = AutomationActFlags.fromRr(json),
        )
    }
}
