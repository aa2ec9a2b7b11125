package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch

/**
 * Converts per-socket automation flags into the 0/1 arrays of the WW command and sends them.
 * Any failure is logged and reported as an unsuccessful result.
 */
suspend fun AutomationService.sendAutomationRwBlock(
    socketFlags: List<AutomationSocketFlags>,
    contacts: DryContactsWrite?,
    device: Device,
    baseline: AutomationFlagsWwPatch.Baseline?
): CommandResult<Boolean> {
    return try {
        val numSockets = socketFlags.size
        // Each array has one 0/1 entry per socket, so an empty socketFlags sends empty arrays.
        val tempEnabled = socketFlags.map { if (it.tempEnabled) 1 else 0 }
        val humEnabled = socketFlags.map { if (it.humEnabled) 1 else 0 }
        val lightEnabled = socketFlags.map { if (it.lightEnabled) 1 else 0 }
        val tempEvent = socketFlags.map { if (it.tempEvent) 1 else 0 }
        val humEvent = socketFlags.map { if (it.humEvent) 1 else 0 }
        val lightEvent = socketFlags.map { if (it.lightEvent) 1 else 0 }
        val scheduleEnabled = socketFlags.map { if (it.scheduleEnabled) 1 else 0 }
        val scheduleEvent = socketFlags.map { if (it.scheduleEvent) 1 else 0 }
        val onceEnabled = socketFlags.map { if (it.onceEnabled) 1 else 0 }
        val onceEvent = socketFlags.map { if (it.onceEvent) 1 else 0 }
        val motionEnabled = socketFlags.map { if (it.motionEnabled) 1 else 0 }
        val motionEvent = socketFlags.map { if (it.motionEvent) 1 else 0 }

        // Every group list is indexed by socket in input order, the same as the flag arrays.
        val sourceGroups = SourceGroupFlags(
            rozGrp = socketFlags.map { if (it.rozGrp != 0) 1 else 0 },
            tempGrp = socketFlags.map { if (it.tempGrp != 0) 1 else 0 },
            vlagaGrp = socketFlags.map { if (it.vlagaGrp != 0) 1 else 0 },
            svetGrp = socketFlags.map { if (it.svetGrp != 0) 1 else 0 },
            ddvigGrp = socketFlags.map { if (it.ddvigGrp != 0) 1 else 0 },
            contactGrp = listOf(0, 1, 2).map { idx ->
                socketFlags.map { s ->
                    val v = s.contactGrp.getOrElse(idx) { 0 }
                    // A missing group index counts as 0, and any nonzero value, such as 2, is sent
                    // as 1.
                    if (v != 0) 1 else 0
                }
            }
        )
        // Without explicit dry-contact settings, derive them from the sockets' contact flags
        val dry = contacts ?: run {
            // Per contact group, 1 when any socket enables that contact; socket flags
            // [true,false,false] and [false,false,true] give [1,0,1]. This list goes to
            // use.
            val relayActive = List(3) { group ->
                val any = socketFlags.any { s -> s.contactEn.getOrElse(group) { false } }
                if (any) 1 else 0
            }
            DryContactsWrite(
                use = relayActive,
                polarity = List(3) { 0 },
                mode = List(3) { 0 },
                action = List(3) {
                    // Every socket is marked 1 in all three groups, whatever its flags.
                    List(numSockets) { 1 }
                },
                evt = List(3) { 0 },
                en = List(3) { i ->
                    List(numSockets) { row ->
                        val flags = socketFlags.getOrNull(row)
                        // A socket whose contactEn list is shorter than three counts as 0 for the
                        // missing contacts.
                        if (flags?.contactEn?.getOrNull(i) == true) 1 else 0
                    }
                }
            )
        }

        sendAutomationRWFromArrays(
            device = device,
            tempEn = tempEnabled,
            vlagaEn = humEnabled,
            svetEn = lightEnabled,
            odnRasp = onceEnabled,
            rozRasp = scheduleEnabled,
            tempEvt = tempEvent,
            vlagaEvt = humEvent,
            svetEvt = lightEvent,
            baseline = baseline,
            ddvigEn = motionEnabled,
            ddvigEvt = motionEvent,
            rozEvt = scheduleEvent,
            odnEvt = onceEvent,
            groups = sourceGroups,
            contacts = dry
        )
    } catch (e: Exception) {
        logger.logError(
            device.name,
            device.ip,
            "Ошибка при отправке WW (флаги): ${e.message}"
        )
        // On any exception the result is false with no payload.
        CommandResult(false, null, device)
    }
}
