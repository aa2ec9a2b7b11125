@file:JvmName("ThemeColorsKt")

package com.example.relebot.ui.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

fun Context.themeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    // resolveRefs follows attribute references to the final value. An unresolved attribute returns
    // 0, not an exception.
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return value.data
}
