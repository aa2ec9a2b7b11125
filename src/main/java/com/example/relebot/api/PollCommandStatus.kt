/*
 * Fetches a command's status by a non-null id, making one service call for each invoke.
 */
package com.example.relebot.api

internal class PollCommandStatus(private val bearer: String, private val commandId: Long) {
    suspend operator fun invoke(): CommandStatusResponse = ApiClient.service.getCommandStatus(bearer, commandId)
}
