package com.example.relebot.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnLayout
import com.example.relebot.ui.theme.ThemeColors

/**
 * Lays out a strip of checkboxes, each with an icon and a label.
 *
 * Layout strategy: try inline first (icon + label as the checkbox text,
 * checkboxes side by side); if the last child would extend past the
 * container's width, switch to columns: each checkbox sits in a row with
 * its icon, and the label is placed centred below that row. The check
 * runs once the container has been laid out. The container's contents
 * are replaced — any existing children are removed.
 */
object FlagTrioLayout {

    /**
     * @param activity host activity (for displayMetrics + ThemeColors).
     * @param container destination LinearLayout — its children are replaced.
     * @param specs ordered list — each entry appears in this order, both
     *   inline and column variants.
     * @param leading optional view placed at the head of the container
     *   regardless of inline / column variant.
     * @param labelSize text size of the icon and label views in the column
     *   variant.
     */
    fun install(
        activity: AppCompatActivity,
        container: LinearLayout,
        specs: List<Spec>,
        leading: View? = null,
        labelSize: Float = 10f,
    ) {
        val sp = activity.resources.displayMetrics.density
        // The gap is 8 dp converted to pixels and truncated; at density 2.75 that is 22 px.
        val space = (8 * sp).toInt()

        // Inline layout — icon and label as the checkbox text. Side by side
        // with the leading view if any.
        fun applyInline() {
            // Clearing first lets either variant be applied over the other without duplicating
            // children.
            container.removeAllViews()
            if (leading != null) container.addView(leading)
            specs.forEachIndexed { i, s ->
                s.checkbox.text = "${s.icon} ${s.label}"
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                // The first checkbox gets no gap unless a leading view sits before it.
                lp.marginStart = if (i > 0 || leading != null) space else 0
                container.addView(s.checkbox, lp)
            }
        }

        // Column layout — checkbox and icon in a horizontal row, with a
        // centred text label below. Used when inline would horizontally
        // overflow the container.
        fun applyColumns() {
            // Clearing detaches each checkbox from the container; adding it to innerRow while it
            // still had a parent would throw.
            container.removeAllViews()
            if (leading != null) container.addView(leading)
            specs.forEach { s ->
                s.checkbox.text = ""
                val icon = TextView(activity).apply {
                    text = s.icon
                    textSize = labelSize
                }
                val innerRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(s.checkbox)
                    addView(icon)
                }
                val caption = TextView(activity).apply {
                    text = s.label
                    textSize = labelSize
                    gravity = Gravity.CENTER_HORIZONTAL
                    setTextColor(ThemeColors.text(activity))
                }
                val col = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(innerRow)
                    addView(caption)
                }
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                // Unlike the inline variant, every column gets the gap, including the first.
                lp.marginStart = space
                container.addView(col, lp)
            }
        }

        // Inline goes in first so the layout pass below measures the inline variant.
        applyInline()

        // Measure once the container is laid out: immediately if it already
        // is, otherwise on the next layout pass (checked a single time).
        container.doOnLayout {
            // Only the last child's right edge is checked against the container width.
            val totalChildren = container.childCount
            val last = if (totalChildren > 0) container.getChildAt(totalChildren - 1) else null
            // A zero width means the container has not been measured, so inline is kept; with no
            // children the layout also stays inline.
            if (container.width > 0 && last != null && last.right > container.width) {
                applyColumns()
            }
        }
    }

    data class Spec(val checkbox: CheckBox, val icon: String, val label: String)
}
