/*
 * Reads the DevMsg field from a JSONObject, empty when the key is missing.
 */
package com.example.relebot.command

import org.json.JSONObject

object ProtocolJson {
    const val DEV_MSG = "DevMsg"
}

fun JSONObject.optDevMsg(): String =
    optString(ProtocolJson.DEV_MSG, "")
