/*
 * Converts a controller's automation response into an AutomationRRResponse, copying the enable,
 * event, schedule, group and contact fields as they are and taking the chain mode from
 * resolvedChainMode.
 */
package com.example.relebot.domain.model

/**
 * Most list fields default to empty lists and contactRaw defaults to 0, so a response without
 * those parts still builds; rozCount and the temp, vlaga and svet settings may be null.
 */
data class AutomationDrResponse(
    val rozCount: Int?,
    val tempEn: List<Int>,
    val vlagaEn: List<Int>,
    val svetEn: List<Int>,
    val tempEvt: List<Int> = emptyList(),
    val vlagaEvt: List<Int> = emptyList(),
    val svetEvt: List<Int> = emptyList(),
    val odnRasp: List<Int>,
    val rozRasp: List<Int>,
    val sensorCombine: List<Int> = emptyList(),
    val chainMode: List<Int> = emptyList(),
    val groups: SourceGroupFlags = SourceGroupFlags(),
    val ddvigEn: List<Int> = emptyList(),
    val ddvigEvt: List<Int> = emptyList(),
    val rozEvt: List<Int> = emptyList(),
    val odnEvt: List<Int> = emptyList(),
    val contacts: List<DryContactChannel> = emptyList(),
    val contactRaw: Int = 0,
    val temp: AutomationSettings?,
    val vlaga: AutomationSettings?,
    val svet: AutomationSettings?
) {
    // Falls back to sensorCombine when no explicit chain mode was received.
    fun resolvedChainMode(): List<Int> = chainMode.ifEmpty { sensorCombine }

    /**
     * This call passes neither sensorCombine nor the temp, vlaga or svet settings. Example: with
     * chainMode empty and sensorCombine [1, 0], the result's chainMode is [1, 0].
     */
    fun toRrResponse(): AutomationRRResponse = AutomationRRResponse(
        tempEn = tempEn,
        vlagaEn = vlagaEn,
        svetEn = svetEn,
        tempEvt = tempEvt,
        vlagaEvt = vlagaEvt,
        svetEvt = svetEvt,
        ddvigEn = ddvigEn,
        odnRasp = odnRasp,
        rozRasp = rozRasp,
        rozCount = rozCount,
        chainMode = resolvedChainMode(),
        groups = groups,
        ddvigEvt = ddvigEvt,
        rozEvt = rozEvt,
        odnEvt = odnEvt,
        contacts = contacts,
        contactRaw = contactRaw
    )
}
