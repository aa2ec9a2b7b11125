/*
 * Holds one device's settings as an immutable value: network details, feature and hardware
 * switches, counts, name lists and the raw request and response strings. Fields without a default,
 * nullable ones included, must be passed explicitly when constructing it.
 */
package com.example.relebot.domain.model

/**
 * Several nullable values are paired with a Boolean has-key flag, stored separately from the
 * value. Only hasIrUseKey defaults, to false, so callers state the rest; equals and copy cover
 * both value and flag.
 */
data class DeviceSettings(
    val apType: Int? = null,
    val name: String,
    val port: Int?,
    val verPo: String?,
    val ssid: String?,
    val pass: String?,
    val ip: String?,
    val ipDns: String?,
    val ipLive: String? = null,
    val ipDnsLive: String? = null,
    val hasIpDnsKey: Boolean,
    val maxUserId: String?,
    val hasMaxUserIdKey: Boolean,
    val maxUse: Int?,
    val hasMaxUseKey: Boolean,
    val messageSend: Int?,
    val hasMessageSendKey: Boolean,
    val ddvigUse: Int?,
    val hasDdvigUseKey: Boolean,
    val timeDdvig: Int?,
    val hasTimeDdvigKey: Boolean,
    val ddvigValue: Int?,
    val hasDdvigValueKey: Boolean,
    val mqttUse: Int?,
    val gsmUse: Int?,
    val gsmApn: String?,
    val tempUse: Int?,
    val tempEdit: Int?,
    val vlagaUse: Int?,
    val svetUse: Int?,
    val irUse: Int? = null,
    val hasIrUseKey: Boolean = false,
    val hwTemp: Int? = null,
    val hwVlaga: Int? = null,
    val hwSvet: Int? = null,
    val hwDdvig: Int? = null,
    val hwIr: Int? = null,
    val hwDisplay: Int? = null,
    val rozCount: Int?,
    val tz: Int? = null,
    val rozNames: List<String> = emptyList(),
    val contactNames: List<String> = emptyList(),
    val rawRequest: String?,
    val rawResponse: String?
)
