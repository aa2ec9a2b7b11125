/*
 * Builds display names for socket channels and contact inputs, using a trimmed custom name when it
 * is non-empty and a numbered default otherwise, and limits text field input by UTF-8 byte count.
 * A null list or an out-of-range zero-based index yields the default. The byte filter trims
 * inserted text to the bytes the edit leaves free.
 */
package com.example.relebot.domain.model

import android.text.InputFilter
import android.text.Spanned

/**
 * Подписи каналов розеток (5) и входов контактов (3).
 * Если кастомное имя не задано — показываем по умолчанию.
 */
object ChannelLabels {
    const val CONTACT_COUNT = 3

    const val MAX_UTF8_BYTES = 15

    const val ROZ_COUNT = 5

    /**
     * For example, a blank or missing name at index 2 gives "Розетка 3".
     */
    fun roz(names: List<String>?, index0: Int): String {
        val custom = names?.getOrNull(index0)?.trim().orEmpty()
        return if (custom.isNotEmpty()) custom else "Розетка ${index0 + 1}"
    }

    /** Кастомное имя розетки или null, если имя пустое. */
    fun rozCustom(names: List<String>?, index0: Int): String? {
        val custom = names?.getOrNull(index0)?.trim().orEmpty()
        return custom.ifEmpty { null }
    }

    fun contact(names: List<String>?, index0: Int): String {
        val custom = names?.getOrNull(index0)?.trim().orEmpty()
        return if (custom.isNotEmpty()) custom else "IN${index0 + 1}"
    }

    /**
     * The result always has exactly size trimmed entries: missing ones are empty strings and extra
     * raw entries are dropped.
     */
    fun normalizeList(raw: List<String>?, size: Int): List<String> {
        val result = MutableList(size) { "" }
        if (raw != null) {
            val n = minOf(size, raw.size)
            for (i in 0 until n) result[i] = raw[i].trim()
        }
        return result
    }

    fun hasAnyCustom(names: List<String>?): Boolean {
        return names?.any { it.isNotBlank() } == true
    }

    /**
     * Ограничение длины поля UTF-8 байтами.
     */
    fun utf8ByteLengthFilter(maxBytes: Int = MAX_UTF8_BYTES): InputFilter =
        Utf8ByteLengthFilter(maxBytes)

    private class Utf8ByteLengthFilter(
        private val maxBytes: Int,
    ) : InputFilter {
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int,
        ): CharSequence? {
            if (source == null || dest == null) return null
            // This is dest with the replaced span removed, so a replacing edit frees those bytes
            // before the limit is checked.
            val destOut = dest.toString().substring(0, dstart) + dest.toString().substring(dend)
            val remaining = maxBytes - utf8Size(destOut)
            // An empty result rejects the insertion outright.
            if (remaining <= 0) return ""
            val sourceText = source.subSequence(start, end).toString()
            val sourceBytes = utf8Size(sourceText)
            if (sourceBytes <= remaining) return null // принять ввод целиком
            // Keeps the longest prefix that fits. For example, with 2 bytes free, inserting "ab€"
            // (5 bytes) keeps "ab".
            var length = 0
            for (index in sourceText.indices) {
                // A pair of surrogates (an emoji) is kept or dropped whole.
                if (sourceText[index].isHighSurrogate()) continue
                val next = sourceText.substring(0, index + 1)
                if (utf8Size(next) > remaining) break
                length = index + 1
            }
            return sourceText.substring(0, length)
        }

        private fun utf8Size(value: String): Int = value.toByteArray(Charsets.UTF_8).size
    }
}
