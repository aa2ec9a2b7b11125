/*
 * Holds a page of pushes plus paging fields, any of which may be null.
 */
package com.example.relebot.api

data class PushHistoryResponse(
    val pushes: List<PushNotification>? = null,
    val total: Int? = null,
    val limit: Int? = null,
    val offset: Int? = null,
    val has_more: Boolean? = null,
    val error: String? = null,
)
