/*
 * Holds an error reply whose can_restore flag defaults to false and whose text fields default to
 * null.
 */
package com.example.relebot.api

data class LoginDeactivatedResponse(
    val error: String? = null,
    val message: String? = null,
    val can_restore: Boolean = false
)
