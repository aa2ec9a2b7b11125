/*
 * Holds a link-status reply; every field defaults to null, so keys missing from a reply stay null.
 */
package com.example.relebot.api

data class MaxLinkStatusResponse(
    val status: String? = null,
    val linked: Boolean? = null,
    val max_user_id: Long? = null,
    val bot_username: String? = null,
    val bot_url: String? = null,
    val link_token: String? = null,
    val expires_at: String? = null,
    val deep_link: String? = null,
    val error: String? = null,
)
