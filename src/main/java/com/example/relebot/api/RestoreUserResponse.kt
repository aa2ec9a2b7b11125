/*
 * User restore result with a numeric user id, where every field is nullable.
 */
package com.example.relebot.api

data class RestoreUserResponse(
    val status: String? = null,
    val user_id: Int? = null,
    val message: String? = null,
    val error: String? = null
)
