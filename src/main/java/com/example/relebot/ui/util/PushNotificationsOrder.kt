package com.example.relebot.ui.util

import com.example.relebot.api.PushNotification
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Порядок push-уведомлений: новые сверху.
 */
object PushNotificationsOrder {
    // The server writes UTC times, with or without a zone and fraction ("2024-05-01T10:00:00Z").
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
    )

    /** Время отправки в мс (UTC), null если поля нет или формат не распознан. */
    fun sentAtMillis(push: PushNotification): Long? {
        val raw = push.sent_at?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            try {
                return format.parse(raw)?.time
            } catch (_: ParseException) {
            }
        }
        return null
    }

    /** Newest first by sent time; pushes without a time go last; equal times by larger id first. */
    fun sortNewestFirst(items: List<PushNotification>): List<PushNotification> =
        items.sortedWith(
            compareByDescending<PushNotification> { sentAtMillis(it) ?: Long.MIN_VALUE }
                .thenByDescending { it.id },
        )
}
