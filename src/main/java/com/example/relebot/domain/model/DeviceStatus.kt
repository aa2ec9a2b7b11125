/*
 * Holds one device status snapshot: nullable readings, integer lists, one integer list per dry
 * contact, optional labels and time zone, and optional raw JSON.
 */
package com.example.relebot.domain.model

/**
 * Fields from manualControl on have defaults, so a status can be built without contact data,
 * labels or raw JSON.
 */
data class DeviceStatus(
    val name: String,
    val message: String,
    val gradus: Double?,
    val vlaga: Double?,
    val svet: Int?,
    val gradusEn: List<Int>,
    val vlagaEn: List<Int>,
    val svetEn: List<Int>,
    val roz: List<Int>,
    val rozRasp: List<Int>,
    val odnRasp: List<Int>,
    val manualControl: List<Int> = emptyList(),
    val contactEn: List<List<Int>> = emptyList(),
    val contactUse: List<Int> = emptyList(),
    val contactRaw: Int? = null,
    val contactActive: Int? = null,
    /** Число розеток. */
    val rozCount: Int? = null,
    /** Часовой пояс контроллера. */
    val tz: Int? = null,
    /** Подписи розеток. */
    val rozNames: List<String> = emptyList(),
    /** Подписи сухих контактов. */
    val contactNames: List<String> = emptyList(),
    val rawJson: String? = null
)
