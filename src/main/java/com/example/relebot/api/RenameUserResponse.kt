/*
 * Rename result whose fields are all nullable and default to null when absent.
 */
package com.example.relebot.api

data class RenameUserResponse(
    val status: String? = null,
    val username: String? = null,
    val message: String? = null,
    val error: String? = null
)
