/*
 * Builds a JSON patch body holding only fields that differ from a baseline; callers pass one
 * JSONObject through successive put helpers, each writing its key only on a difference.
 */
package com.example.relebot.domain.protocol

import org.json.JSONArray
import org.json.JSONObject

object WwPatchUtils {

    fun normIp(ip: String?): String {
        if (ip.isNullOrBlank() || ip == "0.0.0.0") return ""
        return ip.trim()
    }

    fun listsEqual(a: List<Int>, b: List<Int>, count: Int): Boolean {
        for (i in 0 until count) {
            // Missing positions count as 0, so [5] and [5, 0] match for count 2.
            val va = a.getOrNull(i) ?: 0
            val vb = b.getOrNull(i) ?: 0
            if (va != vb) return false
        }
        return true
    }

    fun putIntListIfChanged(body: JSONObject, key: String, current: List<Int>, baseline: List<Int>, count: Int) {
        if (!listsEqual(current, baseline, count)) {
            body.put(key, JSONArray(current.take(count)))
        }
    }

    fun putIfIntChanged(body: JSONObject, key: String, current: Int, baseline: Int?) {
        // A null baseline writes nothing, whereas putIfStringChanged treats null as "".
        if (baseline != null && current != baseline) body.put(key, current)
    }

    fun putIfStringChanged(body: JSONObject, key: String, current: String, baseline: String?) {
        val b = baseline ?: ""
        if (current != b) body.put(key, current)
    }

    fun putIfBoolChangedFromIntBaseline(
        body: JSONObject,
        key: String,
        formChecked: Boolean,
        baseline: Int?
    ) {
        if (baseline != null) {
            val cur = if (formChecked) 1 else 0
            if (cur != baseline) body.put(key, cur)
        }
    }

    fun putMessageSendIfChanged(
        body: JSONObject,
        formChecked: Boolean,
        baseline: Int?,
        hasKey: Boolean
    ) {
        // A null baseline counts as 0, and nothing is written unless hasKey is true.
        val b = baseline ?: 0
        if (hasKey) {
            val cur = if (formChecked) 1 else 0
            if (cur != b) body.put("ms", cur)
        }
    }
}
