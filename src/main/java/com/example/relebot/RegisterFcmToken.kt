/*
 * Registers the FCM token with the account service, logging an error when registration returns
 * false.
 */
package com.example.relebot

import android.util.Log

suspend fun MainActivity.registerFcmToken(fcmToken: String?) {
    val isRegistered = apiAccountService.registerFcmToken(fcmToken!!)
    if (!isRegistered) {
        Log.e("FCM", "Ошибка отправки FCM токена")
    }
}
