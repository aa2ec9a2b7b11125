/*
 * Cancels one command on the server by its id through the shared ApiClient.service.
 */
package com.example.relebot.api

internal class CancelCommandOnServer(
    private val bearer: String,
    private val commandId: Long,
) {
    suspend operator fun invoke(): CommandResponse =
        ApiClient.service.cancelCommand(bearer, commandId)
}
