/*
 * Share result holding a status, an optional list of ShareGrantResult entries per device, or error
 * text.
 */
package com.example.relebot.api

data class ShareResponse(
    val status: String? = null,
    val results: List<ShareGrantResult>? = null,
    val error: String? = null
)
