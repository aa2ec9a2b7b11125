/*
 * Holds a preset's preview background color, accent color and hint text as resource IDs.
 */
package com.example.relebot.ui.theme

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

data class ThemePresetVisual(
    @ColorRes val bgColorRes: Int,
    @ColorRes val accentColorRes: Int,
    @StringRes val hintRes: Int,
)
