/*
 * Describes one firmware build by version, location, SHA-256 checksum, size, notes and file name;
 * every field defaults to null.
 */
package com.example.relebot.api

data class FirmwareSlotInfo(
    val version: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    val size: Long? = null,
    val notes: String? = null,
    val file: String? = null
)
