package com.example.relebot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.api.TokenManager
import com.example.relebot.service.AiAlarms
import com.example.relebot.service.ApiAccountService
import com.example.relebot.service.CommandLogger
import com.example.relebot.service.OtaResultBus
import com.example.relebot.ui.util.PushOpenIntents
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/**
 * Приём push (FCM): уведомление с переходом в историю, результаты OTA в OtaResultBus,
 * AI-алерт в AiAlarms, регистрация нового токена на сервере.
 */
class RelebotMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FCM"
        private const val CHANNEL_PUSH = "push"
    }

    // Firebase calls both handlers on its worker thread and keeps the service until they return,
    // so the requests run to the end there.

    /** Новый токен уходит на сервер, если есть вход; без входа его зарегистрирует MainActivity после логина. */
    override fun onNewToken(token: String) {
        TokenManager.init(this)
        if (!TokenManager.isLoggedIn()) return
        val bearer = { TokenManager.getBearerToken() }
        val logger = object : CommandLogger {
            override fun log(message: String) {
                Log.i(TAG, message)
            }
            override fun logSent(deviceName: String?, deviceIp: String?, command: String, message: String?) = Unit
            override fun logReceived(deviceName: String?, deviceIp: String?, payload: String) = Unit
            override fun logError(deviceName: String?, deviceIp: String?, message: String) = Unit
        }
        val accountService = ApiAccountService(ApiCommandRepository(bearer, logger::log), logger, bearer)
        runBlocking { accountService.registerFcmToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (val type = data["type"].orEmpty()) {
            "ota_written", "ota_done", "ota_failed" -> OtaResultBus.emit(
                type,
                data["device_id"],
                data["session"],
                data["target_version"],
                data["installed_version"],
                data["error"],
                data["alert"],
            )
            // The alarm itself is read from the server, which also hands it to the listener.
            "ai_alarm" -> runBlocking { AiAlarms.fetchPending() }
        }
        val title = message.notification?.title ?: data["title"]
        val body = message.notification?.body ?: data["body"]
        if (title.isNullOrBlank() && body.isNullOrBlank()) return
        showNotification(title?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name), body.orEmpty())
    }

    /** Тап по уведомлению открывает MainActivity с историей push (PushOpenIntents). */
    private fun showNotification(title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_PUSH, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val id = (System.currentTimeMillis() and 0x7fffffff).toInt()
        val open = PendingIntent.getActivity(
            this,
            id,
            PushOpenIntents.openHistory(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_PUSH)
            .setSmallIcon(R.drawable.ic_launcher_new_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(this).notify(id, notification)
        } catch (_: SecurityException) {
            // No notification permission: the push stays in the history on the server.
        }
    }
}
