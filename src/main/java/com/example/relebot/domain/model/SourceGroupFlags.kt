/*
 * Holds per-socket group values for several sources plus one list per dry contact; pad returns a
 * copy with each list sized to socketCount.
 */
package com.example.relebot.domain.model

data class SourceGroupFlags(
    val rozGrp: List<Int> = emptyList(),
    val tempGrp: List<Int> = emptyList(),
    val vlagaGrp: List<Int> = emptyList(),
    val svetGrp: List<Int> = emptyList(),
    val ddvigGrp: List<Int> = emptyList(),
    val contactGrp: List<List<Int>> = emptyList()
) {
    fun pad(socketCount: Int): SourceGroupFlags {
        // Missing entries are filled with 0 up to the requested size
        fun List<Int>.padList(size: Int) = List(size) { getOrElse(it) { 0 } }
        return SourceGroupFlags(
            rozGrp = rozGrp.padList(socketCount),
            tempGrp = tempGrp.padList(socketCount),
            vlagaGrp = vlagaGrp.padList(socketCount),
            svetGrp = svetGrp.padList(socketCount),
            ddvigGrp = ddvigGrp.padList(socketCount),
            contactGrp = List(DRY_CONTACT_COUNT) { index -> contactGrp.getOrElse(index) { emptyList() }.padList(socketCount) }
        )
    }
}
