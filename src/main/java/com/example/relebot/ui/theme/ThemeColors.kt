/*
 * Resolves the app's custom color attributes against a context's current theme, so each getter
 * returns whatever color the applied preset style defines. Every getter goes through themeColor,
 * so results depend on which style the context's theme holds, for example after
 * ThemeManager.applyActivityTheme.
 */
package com.example.relebot.ui.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import com.example.relebot.R

/** Цвета по выбранной пресетной теме. */
object ThemeColors {
    /** Fixed red for failed reads and saves; does not follow the preset. */
    const val ACCENT_DANGER: Int = 0xFFD32F2F.toInt()

    fun bg(context: Context): Int = context.themeColor(R.attr.appBg)
    fun blockBg(context: Context): Int = context.themeColor(R.attr.appBlockBg)
    fun text(context: Context): Int = context.themeColor(R.attr.appText)
    fun textMuted(context: Context): Int = context.themeColor(R.attr.appTextMuted)
    fun border(context: Context): Int = context.themeColor(R.attr.appBorder)
    fun accent(context: Context): Int = context.themeColor(R.attr.appAccent)
    fun accentVariant(context: Context): Int = context.themeColor(R.attr.appAccentVariant)
    fun logRequest(context: Context): Int = context.themeColor(R.attr.appLogRequest)
    fun logAnswer(context: Context): Int = context.themeColor(R.attr.appLogAnswer)
    fun controlInactive(context: Context): Int = context.themeColor(R.attr.appControlInactive)
    fun journalHighlight(context: Context): Int = context.themeColor(R.attr.journalHighlight)
    fun chipText(context: Context): Int = context.themeColor(R.attr.appChipText)
    fun statusOk(context: Context): Int = context.themeColor(R.attr.appStatusOk)
    fun statusError(context: Context): Int = context.themeColor(R.attr.appStatusError)
}

/**
 * Resolves with reference following, so an attribute that points at a color resource yields the
 * final color int.
 */
fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    // If the theme does not define the attribute, the result is 0, which is fully transparent
    // black rather than an error.
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return value.data
}
