/*
 * Builds one SocketIndicators per socket index from 0 until socketCount, using an RR response, a
 * DR response converted to RR, bare schedule flag lists, or signal enable lists laid over an
 * existing list. Each flag is read with getOrNull, so a source list shorter than socketCount
 * yields false for the missing indices instead of throwing.
 */
package com.example.relebot.ui.dialog

import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.DryContactChannel

/** Фабрика снимков состояния 0…socketCount−1 розеток из ответа RR, DR и флагов расписания. */
object SocketIndicatorsFactory {

    /**
     * The result always has socketCount entries, and a zero or negative count gives an empty list.
     */
    fun fromRr(rr: AutomationRRResponse, socketCount: Int): List<SocketIndicators> =
        (0 until socketCount).map { index -> indicatorAt(rr, index) }

    /**
     * Converts the DR answer with toRrResponse and hands it to fromRr, so both answers share the
     * same flag rules.
     */
    fun fromDr(dr: AutomationDrResponse, socketCount: Int): List<SocketIndicators> =
        fromRr(dr.toRrResponse(), socketCount)

    /**
     * Only the schedule and single-time flags are set here, and every other field keeps its
     * SocketIndicators default. Example: odnRasp [0, 2] with socketCount 3 gives hasSingleTime
     * false, true, false.
     */
    fun fromScheduleFlags(
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        socketCount: Int
    ): List<SocketIndicators> = (0 until socketCount).map { index ->
        SocketIndicators(
            hasSchedule = rozRasp.getOrNull(index) == 1,
            hasSingleTime = odnRasp.getOrNull(index) == 1 || odnRasp.getOrNull(index) == 2
        )
    }

    private fun indicatorAt(rr: AutomationRRResponse, socketIndex: Int): SocketIndicators {
        // Channel k of contacts drives hasSignal(k+1). Channels past the third are ignored, and a
        // missing channel or a null en list reads as false.
        val contacts: List<DryContactChannel> = rr.contacts
        // odnRasp counts both 1 and 2 as on; motion is on for any nonzero value; every other flag
        // needs exactly 1.
        return SocketIndicators(
            hasTemp = rr.tempEn.getOrNull(socketIndex) == 1,
            hasHum = rr.vlagaEn.getOrNull(socketIndex) == 1,
            hasLight = rr.svetEn.getOrNull(socketIndex) == 1,
            hasSchedule = rr.rozRasp.getOrNull(socketIndex) == 1,
            hasSingleTime = rr.odnRasp.getOrNull(socketIndex) == 1 || rr.odnRasp.getOrNull(socketIndex) == 2,
            hasSignal1 = contacts.getOrNull(0)?.en?.getOrNull(socketIndex) == 1,
            hasSignal2 = contacts.getOrNull(1)?.en?.getOrNull(socketIndex) == 1,
            hasSignal3 = contacts.getOrNull(2)?.en?.getOrNull(socketIndex) == 1,
            hasMotion = (rr.ddvigEn.getOrNull(socketIndex) ?: 0) != 0
        )
    }

    /**
     * Replaces only the three signal flags of base, index by index. An index missing from base
     * starts from a default SocketIndicators, so the output length follows socketCount rather than
     * base.size.
     */
    fun withSignalEn(
        base: List<SocketIndicators>,
        signalEn: List<List<Int>>,
        socketCount: Int
    ): List<SocketIndicators> = (0 until socketCount).map { index ->
        val b = base.getOrElse(index) { SocketIndicators() }
        b.copy(
            hasSignal1 = signalEn.getOrNull(0)?.getOrNull(index) == 1,
            hasSignal2 = signalEn.getOrNull(1)?.getOrNull(index) == 1,
            hasSignal3 = signalEn.getOrNull(2)?.getOrNull(index) == 1
        )
    }
}
