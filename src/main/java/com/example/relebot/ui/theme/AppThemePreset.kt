/*
 * Enumerates the selectable theme presets, each pairing a stored preference string with a style
 * resource and an AppCompat night mode. fromPref turns a stored string back into a preset and
 * falls back to SYSTEM when the value is null or unknown.
 */
package com.example.relebot.ui.theme

import androidx.appcompat.app.AppCompatDelegate
import com.example.relebot.R

enum class AppThemePreset(
    val prefValue: String,
    val styleRes: Int,
    val nightMode: Int,
) {
    SYSTEM(
        prefValue = "system",
        styleRes = R.style.Theme_ReleBot,
        nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
    ),
    LIGHT(
        prefValue = "light",
        styleRes = R.style.Theme_ReleBot_Light,
        nightMode = AppCompatDelegate.MODE_NIGHT_NO,
    ),
    MUTED(
        prefValue = "muted",
        styleRes = R.style.Theme_ReleBot_Muted,
        nightMode = AppCompatDelegate.MODE_NIGHT_NO,
    ),
    DARK(
        prefValue = "dark",
        styleRes = R.style.Theme_ReleBot_Dark,
        nightMode = AppCompatDelegate.MODE_NIGHT_YES,
    ),
    BLACK(
        prefValue = "black",
        styleRes = R.style.Theme_ReleBot_Black,
        nightMode = AppCompatDelegate.MODE_NIGHT_YES,
    );

    companion object {
        val entriesList: List<AppThemePreset> = entries

        /**
         * Matches prefValue exactly and case-sensitively, so null or a string such as "Dark"
         * yields SYSTEM.
         */
        fun fromPref(value: String?): AppThemePreset =
            entries.firstOrNull { it.prefValue == value } ?: SYSTEM
    }
}
