/*
 * Fetches the device list from ApiClient.service, passing the bearer value with the request.
 */
package com.example.relebot.api

internal class FetchApiDevices(private val bearer: String) {
    suspend operator fun invoke(): DevicesResponse = ApiClient.service.getDevices(bearer)
}
