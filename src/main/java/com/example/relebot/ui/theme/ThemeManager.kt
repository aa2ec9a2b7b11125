/*
 * Keeps the chosen preset in private shared preferences and applies it in two ways: the
 * process-wide AppCompat night mode through init or setPreset, and the preset's style per
 * activity. applyActivityTheme calls setTheme, which only affects views inflated afterwards.
 */
package com.example.relebot.ui.theme

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.example.relebot.R

object ThemeManager {
    private const val PREFS = "app_settings"
    private const val KEY_THEME = "app_theme_preset"

    fun init(context: Context) {
        applyNightMode(context)
    }

    fun getPreset(context: Context): AppThemePreset {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return AppThemePreset.fromPref(prefs.getString(KEY_THEME, AppThemePreset.SYSTEM.prefValue))
    }

    fun setPreset(context: Context, preset: AppThemePreset) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME, preset.prefValue)
            .apply()
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value, so getPreset here sees it.
        applyNightMode(context)
    }

    fun applyNightMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(getPreset(context).nightMode)
    }

    fun applyActivityTheme(activity: Activity) {
        val preset = getPreset(activity)
        applyNightMode(activity)
        activity.setTheme(preset.styleRes)
    }

    /**
     * The order matches AppThemePreset entries, so a list index equals the enum ordinal.
     */
    fun presetLabels(context: Context): List<String> = listOf(
        context.getString(R.string.theme_system),
        context.getString(R.string.theme_light),
        context.getString(R.string.theme_muted),
        context.getString(R.string.theme_dark),
        context.getString(R.string.theme_black),
    )
}
