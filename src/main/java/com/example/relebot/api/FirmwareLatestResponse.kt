package com.example.relebot.api

/**
 * All fields are optional; check url and sha256 for null before downloading or verifying.
 */
data class FirmwareLatestResponse(
    val version: String? = null,
    val url: String? = null,        // Puede ser null
    val sha256: String? = null,
    val size: Long? = null,
    val notes: String? = null,
    val channel: String? = null,
    val file: String? = null,       // Nombre archivo sugerido
    val previous: FirmwareSlotInfo? = null, // Slot previo (si backend lo incluye)
    val error: String? = null
)
