/*
 * Pairs an old and a new password, and neither can be null.
 */
package com.example.relebot.api

data class ChangePasswordRequest(val old_password: String, val new_password: String)
