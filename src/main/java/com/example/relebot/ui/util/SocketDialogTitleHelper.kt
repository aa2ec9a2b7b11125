package com.example.relebot.ui.util

import android.content.Context
import android.view.View
import android.widget.TextView
import com.example.relebot.ui.theme.ThemeColors

/**
 * Заголовок окон по розеткам: строка 1 — "<заголовок> <устройство>", строка 2 — имя розетки
 * или пометка, что устройство недоступно.
 */
object SocketDialogTitleHelper {
    fun apply(
        context: Context,
        line1: TextView,
        line2: TextView,
        title: String,
        deviceName: String,
        deviceAvailable: Boolean,
        socketName: String?,
    ) {
        // The outer trim drops the joining space, so title "Timer" with a blank device name gives
        // "Timer".
        line1.text = "$title ${deviceName.trim()}".trim()
        val second = if (deviceAvailable) socketName.orEmpty() else "Устройство недоступно"
        line2.text = second
        line2.setTextColor(if (deviceAvailable) ThemeColors.textMuted(context) else ThemeColors.statusError(context))
        line2.visibility = if (second.isEmpty()) View.GONE else View.VISIBLE
    }
}
