/*
 * Carries the single new name value for a user rename request.
 */
package com.example.relebot.api

data class RenameUserRequest(val new_username: String)
