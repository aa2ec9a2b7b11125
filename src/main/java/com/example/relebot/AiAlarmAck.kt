/*
 * Acknowledges an AI alarm by passing its id to AiAlarms.ack with the application context.
 */
package com.example.relebot

import com.example.relebot.api.AiAlarmInfo
import com.example.relebot.service.AiAlarms

suspend fun MainActivity.acknowledgeAiAlarm(alarm: AiAlarmInfo) {
    AiAlarms.ack(applicationContext, alarm.id)
}
