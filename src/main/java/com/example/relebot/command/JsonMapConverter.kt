/*
 * Converts org.json trees and loosely typed maps into plain Kotlin maps and lists that hold only
 * nested maps, lists, numbers, booleans or strings. jsonObjectToMap, jsonArrayToList and
 * normalizeValue call one another recursively. JSON null entries are dropped rather than stored,
 * and any other value type becomes its toString text.
 */
package com.example.relebot.command

import org.json.JSONArray
import org.json.JSONObject

object JsonMapConverter {
    fun jsonObjectToMap(json: JSONObject): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            jsonValueToKotlin(json.get(key))?.let { value -> out[key] = value }
        }
        return out
    }

    fun jsonValueToKotlin(value: Any?): Any? {
        // The JSONObject.NULL sentinel is treated like Kotlin null, so the caller sees it as
        // absent.
        if (value == null || value == JSONObject.NULL) return null

        if (value is JSONObject) return jsonObjectToMap(value)

        if (value is JSONArray) {
            return jsonArrayToList(value)
        }

        if (value is Number || value is Boolean || value is String) {
            return value
        }

        return value.toString()
    }

    /**
     * Accepts nullable values, and keys whose value is null or JSONObject.NULL are omitted from
     * the result.
     */
    fun normalizeMap(command: Map<String, Any?>): Map<String, Any> {
        val out = mutableMapOf<String, Any>()

        command.forEach { (key, value) ->
            normalizeValue(value)?.let { normalized ->
                out[key] = normalized
            }
        }

        return out
    }

    private fun jsonArrayToList(array: JSONArray): List<Any> {
        val out = ArrayList<Any>(array.length())
        for (index in 0 until array.length()) {
            // Null elements are skipped, so later indexes shift: [1, null, 2] becomes [1, 2].
            normalizeValue(array.get(index))?.let(out::add)
        }
        return out
    }

    private fun normalizeValue(value: Any?): Any? {
        if (value == null || value == JSONObject.NULL) return null

        if (value is JSONObject) {
            return jsonObjectToMap(value)
        }

        if (value is JSONArray) {
            return jsonArrayToList(value)
        }

        if (value is Map<*, *>) {
            val out = mutableMapOf<String, Any>()

            value.forEach { (rawKey, rawValue) ->
                val key : String = rawKey as? String ?: return@forEach
                normalizeValue(rawValue)?.let { normalized ->
                    out[key] = normalized
                }
            }

            return out
        }

        if (value is List<*>) {
            return value.mapNotNull(::normalizeValue)
        }

        if (value is Number || value is Boolean || value is String) {
            return value
        }

        return value.toString()
    }
}
