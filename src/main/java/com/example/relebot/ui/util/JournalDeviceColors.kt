package com.example.relebot.ui.util

import android.content.Context
import androidx.core.graphics.ColorUtils
import com.example.relebot.ui.theme.ThemeColors

/** Постоянный цвет метки журнала для каждого устройства, читаемый на фоне текущей темы. */
object JournalDeviceColors {
    fun readableColor(context: Context, key: String): Int {
        // The hue comes from the key, so one device keeps its colour between launches.
        val hue = ((key.hashCode() % 360) + 360) % 360
        val darkBg = ColorUtils.calculateLuminance(ThemeColors.bg(context)) < 0.5
        return ColorUtils.HSLToColor(floatArrayOf(hue.toFloat(), 0.65f, if (darkBg) 0.68f else 0.36f))
    }
}
