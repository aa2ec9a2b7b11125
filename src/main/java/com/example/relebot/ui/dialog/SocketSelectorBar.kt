/*
 * Builds a row of numbered socket buttons inside the given LinearLayout and overlays each button
 * with two columns of four small indicator dots, shown or hidden from a SocketIndicators value.
 * rebuild creates every view and a default indicator per socket, so it must run before the setters
 * or wireClicks, which only touch buttons already built. wireClicks has to be called again after
 * each rebuild, because the new buttons carry no listeners. indicators and buttonViews are
 * parallel zero-based lists, while socket numbers and selectedSocket are one-based.
 */
package com.example.relebot.ui.dialog

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.relebot.R
import com.example.relebot.ui.theme.ThemeColors

class SocketSelectorBar(
    private val activity: AppCompatActivity,
    private val container: LinearLayout
) {
    /**
     * Read on every use, so dp values convert with the current display metrics; at density 2.0 a
     * 10 dp slot becomes 20 px.
     */
    private val density get() = activity.resources.displayMetrics.density

    /**
     * Entry i holds the state of socket i + 1 and is kept the same length as buttonViews by
     * rebuild.
     */
    private val indicators = mutableListOf<SocketIndicators>()
    private val buttonViews = mutableListOf<SocketButtonViews>()
    /**
     * One-based socket number; a value outside 1..socketCount highlights no button.
     */
    private var selectedSocket = 1

    /**
     * Keeps direct references to every view of one button, so the apply methods can toggle them
     * without searching the view tree.
     */
    private data class SocketButtonViews(
        val wrapper: FrameLayout,
        val button: Button,
        val padTemp: View,
        val padHum: View,
        val padLight: View,
        val padSchedule: View,
        val dotTemp: View,
        val dotHum: View,
        val dotLight: View,
        val dotSchedule: View,
        val padSignal1: View,
        val padSignal2: View,
        val padSignal3: View,
        val padMotion: View,
        val dotSignal1: View,
        val dotSignal2: View,
        val dotSignal3: View,
        val dotMotion: View,
    )

    /**
     * The pad is a white outlined circle and the dot is a smaller coloured circle drawn on top of
     * it.
     */
    private data class IndicatorSlot(val pad: View, val dot: View)

    /**
     * Clears the indicator list, the button list and the container, so earlier indicator states
     * and click listeners are lost; a socketCount of zero leaves the container empty.
     */
    fun rebuild(socketCount: Int, selected: Int = 1) {
        selectedSocket = selected
        indicators.clear()
        repeat(socketCount) { indicators.add(SocketIndicators()) }

        container.removeAllViews()
        buttonViews.clear()

        /**
         * At density 3.0 these come to slot 30, dot 18, inset 9, button height 144 and gap 24 px.
         */
        val slotSize = (10 * density).toInt()
        val dotSize = (6 * density).toInt()
        val columnInset = (3 * density).toInt()
        val buttonHeight = (48 * density).toInt()
        val gapPx = (8 * density).toInt()

        for (i in 1..socketCount) {
            val btn = Button(activity).apply {
                text = i.toString()
                minHeight = buttonHeight
                setTextColor(Color.WHITE)
                isAllCaps = false
                // Without the state list animator the button keeps elevation 0, so the columns at
                // elevation 6 and the dots at 7 and 8 stay drawn above it.
                stateListAnimator = null
                elevation = 0f
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            val tempSlot = makeSlot(slotSize, dotSize, R.color.axis_temp_color)
            val humSlot = makeSlot(slotSize, dotSize, R.color.axis_hum_color)
            val lightSlot = makeSlot(slotSize, dotSize, R.color.socket_dot_light)
            val schedSlot = makeSlot(slotSize, dotSize, R.color.measurement_green)
            val sig1Slot = makeSlot(slotSize, dotSize, R.color.socket_dot_signal1)
            val sig2Slot = makeSlot(slotSize, dotSize, R.color.socket_dot_signal2)
            val sig3Slot = makeSlot(slotSize, dotSize, R.color.socket_dot_signal3)
            val motionSlot = makeSlot(slotSize, dotSize, R.color.socket_dot_motion)

            // Signal and motion dots sit on the left edge, and temperature, humidity, light and
            // schedule dots on the right.
            val leftColumn = makeColumn(
                columnInset,
                slotSize,
                listOf(sig1Slot, sig2Slot, sig3Slot, motionSlot),
                Gravity.START
            )

            val rightColumn = makeColumn(
                columnInset,
                slotSize,
                listOf(tempSlot, humSlot, lightSlot, schedSlot),
                Gravity.END
            )

            val wrapper = FrameLayout(activity).apply {
                clipChildren = false
                clipToPadding = false
                // Width 0 with weight 1 shares the container width equally among the buttons; the
                // gap goes only before buttons after the first, so the row has no leading margin.
                val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                if (i > 1) lp.marginStart = gapPx
                layoutParams = lp
                minimumHeight = buttonHeight
                addView(btn)
                addView(leftColumn)
                addView(rightColumn)
            }

            // The arguments are positional and must follow the constructor order: four sensor
            // pads, four sensor dots, then three signal pads and a motion pad, then their dots.
            buttonViews.add(SocketButtonViews(
                wrapper, btn,
                tempSlot.pad, humSlot.pad, lightSlot.pad, schedSlot.pad,
                tempSlot.dot, humSlot.dot, lightSlot.dot, schedSlot.dot,
                sig1Slot.pad, sig2Slot.pad, sig3Slot.pad, motionSlot.pad,
                sig1Slot.dot, sig2Slot.dot, sig3Slot.dot, motionSlot.dot
            ))
            container.addView(wrapper)
        }

        refreshAll()
    }

    /**
     * Pad and dot are both centred in the same cell; the dot's higher elevation keeps it above the
     * pad.
     */
    private fun makeSlot(slotSize: Int, dotSize: Int, colorRes: Int): IndicatorSlot {
        val pad = makePad(slotSize).apply {
            layoutParams = FrameLayout.LayoutParams(slotSize, slotSize).apply {
                gravity = Gravity.CENTER
            }
            elevation = 7f * density
        }
        val dot = makeDot(colorRes, dotSize).apply {
            layoutParams = FrameLayout.LayoutParams(dotSize, dotSize).apply {
                gravity = Gravity.CENTER
            }
            elevation = 8f * density
        }
        return IndicatorSlot(pad, dot)
    }

    /**
     * Height 0 with weight 1 splits the column height into four equal cells.
     */
    private fun makeSlotCell(slot: IndicatorSlot): FrameLayout {
        return FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            addView(slot.pad)
            addView(slot.dot)
        }
    }

    /**
     * The column is slotSize + columnInset wide; with slot 30 and inset 9 it spans 39 px, with 9
     * px of padding on the outer side and 30 px for the slots.
     */
    private fun makeColumn(
        columnInset: Int,
        slotSize: Int,
        slots: List<IndicatorSlot>,
        gravity: Int
    ): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            // Inset only on the outer edge of the button the column is pinned to
            val hPad = if (gravity == Gravity.START) columnInset else 0
            val hPadEnd = if (gravity == Gravity.END) columnInset else 0
            setPadding(hPad, columnInset, hPadEnd, columnInset)
            layoutParams = FrameLayout.LayoutParams(
                slotSize + columnInset,
                ViewGroup.LayoutParams.MATCH_PARENT,
                gravity
            )
            elevation = 6f * density
            for (slot in slots) {
                addView(makeSlotCell(slot))
            }
        }
    }

    /**
     * Copies only entries whose index already exists: extra entries are ignored and sockets
     * without an entry keep their previous state. All buttons are then redrawn.
     */
    fun setIndicators(list: List<SocketIndicators>) {
        for (i in list.indices) {
            if (i < indicators.size) indicators[i] = list[i]
        }
        refreshAll()
    }

    /**
     * Takes a one-based number and ignores values outside the current sockets; only that button is
     * redrawn.
     */
    fun setIndicator(socketOneBased: Int, indicator: SocketIndicators) {
        val idx = socketOneBased - 1
        if (idx in indicators.indices) {
            indicators[idx] = indicator
            buttonViews.getOrNull(idx)?.let {
                applyToButton(it, indicator, socketOneBased == selectedSocket)
            }
        }
    }

    /**
     * Redraws only the backgrounds and leaves the dots unchanged.
     */
    fun updateSelection(selected: Int) {
        selectedSocket = selected
        refreshBorders()
    }

    /**
     * Reports the one-based socket number; the listener does not change the selection, so the
     * caller must call updateSelection to move the highlight.
     */
    fun wireClicks(onSocketClick: (Int) -> Unit) {
        buttonViews.forEachIndexed { i, bv ->
            bv.button.setOnClickListener { onSocketClick(i + 1) }
        }
    }

    private fun refreshAll() {
        buttonViews.forEachIndexed { i, bv ->
            val ind = indicators.getOrNull(i) ?: SocketIndicators()
            applyToButton(bv, ind, (i + 1) == selectedSocket)
        }
    }

    private fun refreshBorders() {
        buttonViews.forEachIndexed { i, bv ->
            val ind = indicators.getOrNull(i) ?: SocketIndicators()
            // The single-time flag is still needed here, because the background drawable also
            // carries the green stroke.
            applyBorder(bv.button, ind.hasSingleTime, (i + 1) == selectedSocket)
        }
    }

    private fun applyToButton(bv: SocketButtonViews, ind: SocketIndicators, isSelected: Boolean) {
        applySlot(bv.padTemp, bv.dotTemp, ind.hasTemp)
        applySlot(bv.padHum, bv.dotHum, ind.hasHum)
        applySlot(bv.padLight, bv.dotLight, ind.hasLight)
        applySlot(bv.padSchedule, bv.dotSchedule, ind.hasSchedule)
        applySlot(bv.padSignal1, bv.dotSignal1, ind.hasSignal1)
        applySlot(bv.padSignal2, bv.dotSignal2, ind.hasSignal2)
        applySlot(bv.padSignal3, bv.dotSignal3, ind.hasSignal3)
        applySlot(bv.padMotion, bv.dotMotion, ind.hasMotion)
        applyBorder(bv.button, ind.hasSingleTime, isSelected)
    }

    /**
     * Pad and dot change together, so a white ring never shows without its coloured dot.
     */
    private fun applySlot(pad: View, dot: View, active: Boolean) {
        val vis = if (active) View.VISIBLE else View.INVISIBLE
        pad.visibility = vis
        dot.visibility = vis
    }

    /**
     * A fresh drawable is built on each call: the accent colour marks the selected button and the
     * inactive colour marks the rest, both with 8 dp corners.
     */
    private fun applyBorder(button: Button, hasSingleTime: Boolean, isSelected: Boolean) {
        val bg = if (isSelected) {
            ThemeColors.accent(activity)
        } else {
            ThemeColors.controlInactive(activity)
        }
        val r = 8f * density
        // A single-time setting is marked by a green stroke around the button
        val drawable: Drawable = if (hasSingleTime) {
            GradientDrawable().apply {
                setColor(bg)
                setStroke((6 * density).toInt(), ContextCompat.getColor(activity, R.color.measurement_green))
                cornerRadius = r
            }
        } else {
            GradientDrawable().apply {
                setColor(bg)
                cornerRadius = r
            }
        }
        button.background = drawable
        button.setTextColor(Color.WHITE)
    }

    /**
     * Not clickable, so the view does not consume touches and taps fall through to the button
     * underneath; it starts hidden until its flag is applied.
     */
    private fun makePad(size: Int): View = View(activity).apply {
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(Color.WHITE)
            setStroke((1 * density).toInt(), Color.parseColor("#33000000"))
        }
        visibility = View.INVISIBLE
    }

    /**
     * Same inert setup as the pad, filled with the given colour resource and hidden by default.
     */
    private fun makeDot(colorRes: Int, size: Int): View = View(activity).apply {
        isClickable = false
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(ContextCompat.getColor(activity, colorRes))
        }
        visibility = View.INVISIBLE
    }
}
