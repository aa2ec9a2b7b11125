/*
 * Fetches the status of a sent command by its id from ApiClient.service.
 */
package com.example.relebot.api

internal class FetchSentCommandStatus(
    private val bearer: String,
    private val commandId: Long?,
) {
    /**
     * commandId is forced with !!, so a null id throws before any request is made.
     */
    suspend operator fun invoke(): CommandStatusResponse =
        ApiClient.service.getCommandStatus(bearer, commandId!!)
}
