package com.example.relebot.api

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Преобразует ответ сервера в "payload устройства".
 */
object ApiResponseExtractor {

    private val gson = Gson()

    /**
     * Every branch returns a JSON object string. With no device payload found, the whole response
     * is returned.
     */
    fun devicePayloadJson(response: Map<String, Any?>): String {
        // The Gson round-trip turns nested maps and lists into JSONObject and JSONArray.
        val jo = JSONObject(gson.toJson(response))

        // 1) ответ устройства уже на самом верху
        if (jo.has("DevMsg") && !jo.has("cmd_id")) return jo.toString()

        // 2) полезная нагрузка в data
        val data = jo.opt("data")
        when (data) {
            is JSONObject -> return data.toString()
            is String -> {
                val s = data.trim()
                // A string is passed through only if it starts with "{", and it is returned
                // unparsed.
                if (s.startsWith("{")) return s
            }

            is JSONArray -> { /* ignore */
            }

            null -> { /* ignore */
            }

            else -> {
                // A plain number or boolean is no object and falls through to the whole response.
                val j = try { JSONObject(gson.toJson(data)) } catch (_: JSONException) { JSONObject() }
                if (j.length() > 0) return j.toString()
            }
        }

        // 3) иначе возвращаем весь ответ
        return jo.toString()
    }
}
