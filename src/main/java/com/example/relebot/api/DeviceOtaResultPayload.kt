/*
 * Holds one OTA result record, and every field is a nullable string that defaults to null, so an
 * instance with no arguments is valid.
 */
package com.example.relebot.api

data class DeviceOtaResultPayload(
    val type: String? = null,
    val session: String? = null,
    val target_version: String? = null,
    val installed_version: String? = null,
    val last_ota: String? = null,
    val error: String? = null,
    val alert: String? = null,
    val created_at: String? = null,
)
