/*
 * Fetches one page of push history, passing limit and offset to the service unchanged.
 */
package com.example.relebot.api

internal class FetchPushHistory(
    private val bearer: String,
    private val limit: Int,
    private val offset: Int,
) {
    suspend operator fun invoke(): PushHistoryResponse = ApiClient.service.getPushHistory(bearer, limit, offset)
}
