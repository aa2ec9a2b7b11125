/*
 * Holds a token, message and error, and each one stays null when absent.
 */
package com.example.relebot.api

data class AuthResponse(
    val token: String? = null,
    val message: String? = null,
    val error: String? = null
)
