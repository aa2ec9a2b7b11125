package com.example.relebot.api

/** Response to a permanent user delete. */
data class DeleteUserResponse(
    val status: String? = null,
    val user_id: Int? = null,
    val message: String? = null,
    val error: String? = null
)
