package com.example.relebot.service

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.example.relebot.api.AiAlarmInfo
import com.example.relebot.api.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AI-алерты ассистента: ожидающий алерт с сервера (`ai/alarms/pending`), подтверждение
 * (`ai/alarms/{id}/ack`), слушатель новых алертов и звук сигнала из настроек приложения.
 */
object AiAlarms {
    private const val PREFS = "ai_alarms"
    private const val KEY_SOUND_URI = "alarm_sound_uri"

    @Volatile
    private var onAlarmDetected: ((AiAlarmInfo) -> Unit)? = null

    /** Последний ожидающий (ещё не подтверждённый) алерт. */
    @Volatile
    private var lastPending: AiAlarmInfo? = null

    fun setOnAlarmDetected(listener: ((AiAlarmInfo) -> Unit)?) {
        onAlarmDetected = listener
    }

    fun getLastPendingAlarm(): AiAlarmInfo? = lastPending

    /**
     * Запрашивает ожидающий алерт. Новый алерт (другой id) передаётся слушателю; при ошибке сети
     * возвращается null, а последний известный алерт сохраняется.
     */
    suspend fun fetchPending(): AiAlarmInfo? = withContext(Dispatchers.IO) {
        val alarm = try {
            ApiClient.service.getPendingAiAlarm().alarm
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return@withContext null
        }
        val previous = lastPending
        lastPending = alarm
        if (alarm != null && alarm.id != previous?.id) {
            onAlarmDetected?.invoke(alarm)
        }
        alarm
    }

    /** Подтверждает алерт на сервере («Принято»). */
    suspend fun ack(context: Context, alarmId: Long): Boolean = withContext(Dispatchers.IO) {
        val ok = try {
            ApiClient.service.ackAiAlarm(alarmId).ok == true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        if (ok && lastPending?.id == alarmId) lastPending = null
        ok
    }

    /** Сохраняет выбранный звук сигнала; null — звук по умолчанию. */
    fun setAlarmSound(context: Context, uri: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SOUND_URI, uri)
            .apply()
    }

    fun storedSoundUri(context: Context): Uri? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SOUND_URI, null)
            ?.let { Uri.parse(it) }

    /** Название выбранного звука для настроек. */
    fun alarmSoundTitle(context: Context): String {
        val uri = storedSoundUri(context) ?: return "По умолчанию"
        return runCatching { RingtoneManager.getRingtone(context, uri)?.getTitle(context) }.getOrNull()
            ?: "По умолчанию"
    }
}
