package com.example.relebot.api

// Enviar token FCM del dispositivo para push notifications
data class FcmTokenRequest(
    val fcm_token: String
)
