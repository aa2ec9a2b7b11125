/*
 * Holds a list of ApiDevice items or an error text, both defaulting to null.
 */
package com.example.relebot.api

data class DevicesResponse(
    val devices: List<ApiDevice>? = null,
    val error: String? = null
)
