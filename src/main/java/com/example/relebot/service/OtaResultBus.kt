/*
 * Publishes OTA update outcomes as Result events on one process-wide SharedFlow for any
 * collectors. emit never suspends.
 */
package com.example.relebot.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object OtaResultBus {
    data class Result(
        val type: String,
        val deviceId: String?,
        val session: String?,
        val targetVersion: String?,
        val installedVersion: String?,
        val error: String?,
        val alert: String?
    )

    /**
     * There is no replay, so collectors see only events emitted after they subscribe. While a slow
     * collector leaves all 8 buffer slots full, tryEmit fails.
     */
    private val _events = MutableSharedFlow<Result>(extraBufferCapacity = 8)
    val events: SharedFlow<Result> = _events.asSharedFlow()

    fun emit(
        type: String,
        deviceId: String?,
        session: String? = null,
        targetVersion: String? = null,
        installedVersion: String? = null,
        error: String? = null,
        alert: String? = null
    ) {
        /**
         * The Boolean from tryEmit is ignored, so an event that cannot be buffered is dropped
         * silently.
         */
        _events.tryEmit(
            Result(
                type = type,
                deviceId = deviceId,
                session = session,
                targetVersion = targetVersion,
                installedVersion = installedVersion,
                error = error,
                alert = alert
            )
        )
    }
}
