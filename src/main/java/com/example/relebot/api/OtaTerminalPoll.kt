package com.example.relebot.api

/**
 * One server poll of an OTA session, as the polling loop reads it: type is the last result's type
 * (ota_written, ota_done, ota_failed), phase its short form for the status line.
 */
data class OtaTerminalPoll(
    val deviceId: String?,
    val type: String,
    val phase: String,
    val versionAfter: String?,
    val error: String?,
    val alert: String?,
)
