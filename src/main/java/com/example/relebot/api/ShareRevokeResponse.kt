/*
 * Reply to a share revocation; every field is nullable and defaults to null.
 */
package com.example.relebot.api

data class ShareRevokeResponse(
    val status: String? = null,
    val revoked: Int? = null,
    val error: String? = null,
)
