/*
 * Shares reply holding a nullable ShareUserEntry list and nullable error text.
 */
package com.example.relebot.api

data class SharesResponse(
    val users: List<ShareUserEntry>? = null,
    val error: String? = null,
)
