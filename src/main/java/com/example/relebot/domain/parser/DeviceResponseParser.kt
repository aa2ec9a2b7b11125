/*
 * Classifies device command replies given as JSON text. A reply is an error when it is null, blank
 * or unparsable, when its status is one of five terminal values, or when it has a non-blank
 * "error" field. A write succeeds only when none of these apply. errorText builds a readable
 * message from the same fields and maps an error code through DeviceCmdErrorDict.
 */
package com.example.relebot.domain.parser

import com.example.relebot.domain.dict.DeviceCmdErrorDict
import org.json.JSONObject

object DeviceResponseParser {

    fun hasDeviceError(payload: String?): Boolean {
        if (payload.isNullOrBlank()) return true
        return runCatching {
            val json = JSONObject(payload)
            val probeStatus = json.optString("status", "")
            // The status match ignores case, so "FAILED" or "Timeout" also count as errors.
            if (probeStatus.equals("failed", ignoreCase = true) ||
                probeStatus.equals("timeout", ignoreCase = true) ||
                probeStatus.equals("stale", ignoreCase = true) ||
                probeStatus.equals("cancelled", ignoreCase = true) ||
                probeStatus.equals("superseded", ignoreCase = true)
            ) {
                return@runCatching true
            }
            json.optString("error", "").isNotBlank()
        }.getOrElse { true }
    }

    fun errorText(payload: String?): String {
        // Invalid JSON, or a reply with no error, result or status, falls back to the fixed
        // device-error message.
        return runCatching {
            val json = JSONObject(payload.orEmpty())
            val code = json.optString("error").takeIf { it.isNotBlank() }
            if (code != null) {
                // rc is passed only when the key exists; otherwise the dictionary receives null.
                val rc = if (json.has("rc")) json.optInt("rc") else null
                DeviceCmdErrorDict.text(code, rc)
            } else {
                json.optString("result").takeIf { it.isNotBlank() }
                    ?: json.optString("status").takeIf { it.isNotBlank() }
            }
        }.getOrNull() ?: "ошибка устройства"
    }

    fun isWriteSuccess(payload: String?): Boolean {
        if (payload.isNullOrBlank()) return false
        return !hasDeviceError(payload)
    }
}
