package com.example.relebot.api

/** Response to a user soft-delete request. */
data class SoftDeleteUserResponse(
    val status: String? = null,
    val user_id: Int? = null,
    val message: String? = null,
    val error: String? = null,
    val deactivation_date: String? = null,
    val permanent_delete_date: String? = null,
)
