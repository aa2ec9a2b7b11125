/*
 * Sends a command map to one device and returns the server's CommandResponse; each invoke makes a
 * new request, so calling it twice sends the command twice.
 */
package com.example.relebot.api

internal class SendCommandViaApiAndGetResponse(
    private val bearer: String,
    private val deviceId: String,
    private val deviceCommand: Map<String, @JvmSuppressWildcards Any>,
) {
    /**
     * Builds the same CommandRequest and call as SendCommandViaApi.
     */
    suspend operator fun invoke(): CommandResponse =
        ApiClient.service.sendCommand(bearer, CommandRequest(deviceId, deviceCommand))
}
