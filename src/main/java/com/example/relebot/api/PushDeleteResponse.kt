/*
 * Holds the reply to a push deletion; absent fields stay null.
 */
package com.example.relebot.api

data class PushDeleteResponse(
    val status: String? = null,
    val success: Boolean? = null,
    val id: Int? = null,
    val count: Int? = null,
    val message: String? = null,
    val error: String? = null,
)
