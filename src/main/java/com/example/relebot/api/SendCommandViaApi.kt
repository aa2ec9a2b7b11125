/*
 * Sends a command map to one device by wrapping deviceId and deviceCommand in a CommandRequest for
 * ApiClient.service.
 */
package com.example.relebot.api

internal class SendCommandViaApi(
    private val bearer: String,
    private val deviceId: String,
    private val deviceCommand: Map<String, @JvmSuppressWildcards Any>,
) {
    suspend operator fun invoke(): CommandResponse =
        ApiClient.service.sendCommand(bearer, CommandRequest(deviceId, deviceCommand))
}
