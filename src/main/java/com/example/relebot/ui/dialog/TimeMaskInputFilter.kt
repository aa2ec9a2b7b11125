/*
 * Keeps only the digits of any text typed or pasted into a field, dropping separators and letters.
 */
package com.example.relebot.ui.dialog

import android.text.InputFilter
import android.text.Spanned

class TimeMaskInputFilter : InputFilter {
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        if (source != null && dest != null) {
            // An empty source is a deletion; returning null lets it through unchanged.
            if (source.isEmpty()) return null
            val input = source.toString()
            val digitsOnly = input.filter { it.isDigit() }
            // An empty result rejects the insertion, so typing "." adds nothing.
            if (digitsOnly.isEmpty()) return ""
            return digitsOnly
        }
        return null
    }
}
