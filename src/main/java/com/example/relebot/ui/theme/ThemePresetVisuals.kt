/*
 * Supplies per-preset display data: fixed palette color and hint resources from forPreset, and the
 * display name from labelFor. Both use an exhaustive when over AppThemePreset, so adding a preset
 * fails compilation until it is handled here.
 */
package com.example.relebot.ui.theme

import android.content.Context
import com.example.relebot.R

object ThemePresetVisuals {
    /**
     * Returns resource IDs, not resolved colors, so callers still need a context to turn them into
     * colors.
     */
    fun forPreset(preset: AppThemePreset): ThemePresetVisual = when (preset) {
        // SYSTEM always previews with its light palette colors, whatever the device's current
        // night setting.
        AppThemePreset.SYSTEM -> ThemePresetVisual(
            bgColorRes = R.color.palette_system_light_bg,
            accentColorRes = R.color.palette_system_light_accent,
            hintRes = R.string.theme_hint_system,
        )
        AppThemePreset.LIGHT -> ThemePresetVisual(
            bgColorRes = R.color.palette_light_bg,
            accentColorRes = R.color.palette_light_accent,
            hintRes = R.string.theme_hint_light,
        )
        AppThemePreset.MUTED -> ThemePresetVisual(
            bgColorRes = R.color.palette_muted_bg,
            accentColorRes = R.color.palette_muted_accent,
            hintRes = R.string.theme_hint_muted,
        )
        AppThemePreset.DARK -> ThemePresetVisual(
            bgColorRes = R.color.palette_dark_bg,
            accentColorRes = R.color.palette_dark_accent,
            hintRes = R.string.theme_hint_dark,
        )
        AppThemePreset.BLACK -> ThemePresetVisual(
            bgColorRes = R.color.palette_black_bg,
            accentColorRes = R.color.palette_black_accent,
            hintRes = R.string.theme_hint_black,
        )
    }

    /**
     * Gives the same strings as ThemeManager.presetLabels, but looks each one up by preset rather
     * than by list position.
     */
    fun labelFor(context: Context, preset: AppThemePreset): String = when (preset) {
        AppThemePreset.SYSTEM -> context.getString(R.string.theme_system)
        AppThemePreset.LIGHT -> context.getString(R.string.theme_light)
        AppThemePreset.MUTED -> context.getString(R.string.theme_muted)
        AppThemePreset.DARK -> context.getString(R.string.theme_dark)
        AppThemePreset.BLACK -> context.getString(R.string.theme_black)
    }
}
