/*
 * Finds the timestamp at the start of a journal line, with its optional bracketed device tag, and
 * makes that prefix coloured and bold. The rest of the line stays plain.
 */
package com.example.relebot.ui.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/** Строка журнала "HH:mm:ss [устройство] ...": время и метка устройства выделяются цветом. */
object JournalTextStyle {
    /**
     * Anchored at the start, so "12:05:09 [Hall] on" matches "12:05:09 [Hall]"; without a tag,
     * only the eight time characters match.
     */
    private val META = Regex("^\\d{2}:\\d{2}:\\d{2}( \\[[^\\]]*])?")

    fun applyMetaSpans(context: Context, text: String, metaColor: Int): CharSequence {
        val meta = META.find(text) ?: return text
        val spannable = SpannableString(text)
        // range.last is inclusive but the span end is exclusive: for a match over 0..7, the span
        // covers 0 until 8.
        spannable.setSpan(ForegroundColorSpan(metaColor), 0, meta.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, meta.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
