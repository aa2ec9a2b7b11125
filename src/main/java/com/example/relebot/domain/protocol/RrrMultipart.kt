/*
 * Turns multipart rrr replies into one flat JSON object. A reply may carry its parts inline in an
 * mp array, which expandPackedOrPass merges at once, or arrive as separate packets marked with p,
 * ps and more. needsUdpCollect tells which packets still need collecting, and mergeParts joins the
 * collected packets in order of p. The metadata keys are removed from every result, and when keys
 * repeat, the later part wins.
 */
package com.example.relebot.domain.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * Multipart `rrr` (`ps>1`): плоские `p`/`ps`/`more`/`msq` и/или сжатый `mp`.
 */
object RrrMultipart {
    private val META_KEYS = setOf("p", "ps", "more", "msq", "mp")

    fun hasPackedMp(json: JSONObject): Boolean =
        json.has("mp") && json.opt("mp") is JSONArray

    /**
     * For example, ps=3, p=2, more=0 gives true; ps=3, p=3, more=0 gives false; any packet with an
     * mp array gives false.
     */
    fun needsUdpCollect(json: JSONObject): Boolean {
        if (hasPackedMp(json)) return false
        val ps = json.optInt("ps", 1)
        if (ps <= 1) return false
        val p = json.optInt("p", 1)
        val more = json.optInt("more", 0) == 1
        // Ещё есть части: флаг more или номер части меньше их числа.
        return more || p < ps
    }

    /**
     * Returns -1 when msq is absent.
     */
    fun mpSeq(json: JSONObject): Int = json.optInt("msq", -1)

    /**
     * Одиночный пакет или объект с `mp` — в плоский JSON.
     */
    fun expandPackedOrPass(json: JSONObject): JSONObject {
        // Without an mp array, the packet is returned as a copy with only the metadata keys
        // removed.
        val mp = json.optJSONArray("mp") ?: return stripMeta(json)
        val merged = JSONObject()
        // Top-level fields are copied first, so same-named fields inside mp parts overwrite them;
        // entries that are not objects are skipped.
        copySkipping(json, merged, META_KEYS)
        for (i in 0 until mp.length()) {
            val part = mp.optJSONObject(i) ?: continue
            mergeInto(merged, part)
        }
        return merged
    }

    fun mergeParts(parts: List<JSONObject>): JSONObject {
        // Parts without p count as 0 and sort first. The sort is stable, so parts with equal p
        // keep their arrival order, and the later one's keys win.
        val sorted = parts.sortedBy { it.optInt("p", 0) }
        val merged = JSONObject()
        for (part in sorted) {
            mergeInto(merged, stripMeta(part))
        }
        return merged
    }

    fun mergeInto(dest: JSONObject, src: JSONObject) {
        val keys = src.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in META_KEYS) continue
            dest.put(key, src.get(key))
        }
    }

    private fun stripMeta(json: JSONObject): JSONObject {
        val out = JSONObject()
        copySkipping(json, out, META_KEYS)
        return out
    }

    private fun copySkipping(src: JSONObject, dest: JSONObject, skip: Set<String>) {
        val keys = src.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in skip) continue
            dest.put(key, src.get(key))
        }
    }
}
