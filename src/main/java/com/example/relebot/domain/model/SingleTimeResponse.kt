/*
 * Marks a time window configured when active is 1 or 2, or both times are nonzero.
 */
package com.example.relebot.domain.model

data class SingleTimeResponse(
    val startTime: Int,
    val endTime: Int,
    val daysMask: Int,
    val active: Int = 0
) {
    fun isConfigured(): Boolean = active == 1 || active == 2 || startTime != 0 && endTime != 0
}
