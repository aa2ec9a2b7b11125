/*
 * Colors the status and navigation bars with the current theme's background, then picks light or
 * dark bar icons to contrast with it.
 */
package com.example.relebot.ui.theme

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

object SystemBars {

    fun apply(activity: Activity) {
        val window = activity.window
        val bg = ThemeColors.bg(activity)
        window.statusBarColor = bg
        window.navigationBarColor = bg

        val lightBar = isColorLight(bg)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightBar
            isAppearanceLightNavigationBars = lightBar
        }
    }

    private fun isColorLight(color: Int): Boolean {
        val r = Color.red(color) / 255.0
        val g = Color.green(color) / 255.0
        val b = Color.blue(color) / 255.0
        // Weighted channel sum in 0..1. Mid-grey 0x808080 gives about 0.50, which is under 0.55,
        // so it counts as dark.
        val luminance = 0.299 * r + 0.587 * g + 0.114 * b
        return luminance > 0.55
    }
}
