@file:JvmName("ProtocolJsonKt")

package com.example.relebot.command

import org.json.JSONObject

/**
 * Gives "" when DevMsg is missing or JSON null.
 */
fun JSONObject.optDevMsg(): String =
    optString(ProtocolJson.DEV_MSG, "")
