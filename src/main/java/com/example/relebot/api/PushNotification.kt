package com.example.relebot.api

import com.google.gson.annotations.SerializedName

/**
 * id is the only non-nullable field; every other key may be absent.
 */
data class PushNotification(
    val id: Int,
    val title: String? = null,
    val body: String? = null,
    val device_id: String? = null,
    // Accept both "sent_at" and "created_at" as the timestamp field
    @SerializedName(value = "sent_at", alternate = ["created_at"])
    val sent_at: String? = null,
)
