/*
 * Doubles the text size of this NumberPicker's text views once. Each child added through any
 * addView overload is checked on a later message-loop turn, and a pass 50 ms after construction
 * walks all children. Nested view groups are searched recursively, and resizedViews ensures no
 * view is doubled twice.
 */
package com.example.relebot

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

class CustomNumberPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NumberPicker(context, attrs, defStyleAttr) {

    companion object {
        private const val FONT_SIZE_MULTIPLIER = 2.0f
        /**
         * Compared against TextView.textSize, which is in pixels.
         */
        private const val INCREASED_SIZE_THRESHOLD = 100f
    }

    // Text views already enlarged: the per-child post and the delayed pass both reach the picker's
    // own text field, which is enlarged only once.
    private val resizedViews = mutableSetOf<View>()

    init {
        // Обновляем размеры после небольшой задержки
        postDelayed({
            updateAllTextViews()
        }, 50)
    }

    override fun addView(child: View) {
        // Posted rather than run here: an override called during superclass construction would run
        // before resizedViews is initialized.
        super.addView(child)
        // Обновляем размеры после добавления View
        post {
            updateTextView(child)
        }
    }

    override fun addView(child: View, index: Int) {
        super.addView(child, index)
        post {
            updateTextView(child)
        }
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        super.addView(child, params)
        post {
            updateTextView(child)
        }
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        post {
            updateTextView(child)
        }
    }

    private fun updateTextView(view: View) {
        if (view is EditText || view is TextView) {
            val textView = view as TextView
            // Because textSize is in pixels, COMPLEX_UNIT_PX below writes it back without density
            // scaling.
            val currentSize = textView.textSize
            // Если текущий размер меньше порога, увеличиваем
            if (currentSize < INCREASED_SIZE_THRESHOLD && resizedViews.add(textView)) {
                // Example: 30 px becomes 60 px, and a second visit skips it because add returns
                // false. A 120 px view is never added to the set, so it stays unchanged.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize * FONT_SIZE_MULTIPLIER)
            }
        } else if (view is ViewGroup) {
            // Рекурсивно обрабатываем дочерние View
            for (i in 0 until view.childCount) {
                updateTextView(view.getChildAt(i))
            }
        }
    }

    private fun updateAllTextViews() {
        for (i in 0 until childCount) {
            updateTextView(getChildAt(i))
        }
    }
}
