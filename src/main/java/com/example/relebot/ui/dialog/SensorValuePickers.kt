package com.example.relebot.ui.dialog

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.relebot.domain.model.SensorKind
import com.example.relebot.ui.theme.ThemeColors

import kotlin.math.abs

object SensorValuePickers {

    /** Верхняя граница гистерезиса для освещённости. */
    const val LIGHT_GISTER_CAP = 200

    /**
     * Весь диапазон значений для шкалы (лк) — 0, 1, 2, … 9, 10, 20, … 90, 100, 200, … 900, 1000, 2000, …
     *
     * @return отсортированный список уникальных целых `0..100000`
     */
    fun lightThresholdScale(): List<Int> {
        // Each decade loop starts at 2 because its 1x step equals the previous loop's last value
        // (10, 100, …); the set absorbs any overlap. Result: 47 ascending values, 0..100000.
        val vals = LinkedHashSet<Int>()
        for (i in 0..10) vals.add(i)
        for (i in 2..10) vals.add(i * 10)
        for (i in 2..10) vals.add(i * 100)
        for (i in 2..10) vals.add(i * 1000)
        for (i in 2..10) vals.add(i * 10000)
        return vals.sorted()
    }

    /**
     * Список значений гистерезиса для освещённости: из той же шкалы, что и [lightThresholdScale],
     * но только значения **не выше** [maxInclusive] (отрицательная граница считается как 0).
     *
     * @param maxInclusive верхняя граница включительно (например max(0, |порог|/2))
     * @return непустой список; если нет подходящих кандидатов — [listOf](0)
     */
    fun lightHysteresisScale(maxInclusive: Int): List<Int> {
        val cap = maxInclusive.coerceAtLeast(0)
        // The cap itself is kept: cap 150 keeps 0..10 and 20..100 and drops 200. Since 0 always
        // passes, the list starts at 0.
        val filtered = lightThresholdScale().filter { it <= cap }
        return if (filtered.isEmpty()) listOf(0) else filtered
    }

    /**
     * Верхний предел гистерезиса для датчика по значению порога: половина |порога|
     * (для освещённости — не выше [LIGHT_GISTER_CAP]).
     *
     * @param kind тип датчика
     * @param threshold целое значение порога
     * @return максимум для пикера гистерезиса
     */
    fun maxHysteresisFor(kind: SensorKind, threshold: Int): Int {
        // abs(Int.MIN_VALUE) stays negative, so half can be below zero; both branches below coerce
        // it up to 0. Integer division: threshold -7 gives 3.
        val half = abs(threshold) / 2
        return when (kind) {
            // Threshold 1000 gives half 500, capped to 200; threshold 300 gives 150.
            SensorKind.LIGHT -> half.coerceIn(0, LIGHT_GISTER_CAP)
            else -> half.coerceAtLeast(0)
        }
    }

    /**
     * Подбирает значение шкалы для произвольного числа.
     *
     * @param value любое целое
     * @param scale отсортированный по возрастанию список
     * @return само значение, если оно есть в шкале; иначе первое значение не меньше [value], а если такого нет — последнее
     */
    fun snapToScale(value: Int, scale: List<Int>): Int {
        if (scale.isEmpty()) return 0
        val exact = scale.indexOf(value)
        if (exact >= 0) return scale[exact]
        // With scale [0, 10, 20]: 15 gives 20, 25 gives 20 (the last), and -3 gives 0.
        return scale.firstOrNull { it >= value } ?: scale.lastIndex.let { scale[it] }
    }

    /**
     * Делает прокрутку NumberPicker медленнее (сильнее «тормоз» через friction).
     *
     * @param picker целевой [NumberPicker]
     * @param speedFactor 10 — ~в десять раз медленнее; 1 и меньше — без изменений
     */
    fun applyNumberPickerScrollSpeed(picker: NumberPicker, speedFactor: Float) {
        // Factors of 1 or less leave the default friction untouched.
        if (speedFactor <= 1f) return
        // Factor 10 gives 0.0015; the clamp keeps extreme factors within 0.0005..0.05.
        val friction = (0.015f / speedFactor).coerceIn(0.0005f, 0.05f)
        // Both scrollers are private NumberPicker fields reached by reflection. A failure on one
        // field skips only that field, and the picker keeps its default speed.
        listOf("mFlingScroller", "mAdjustScroller").forEach { name ->
            try {
                val field = NumberPicker::class.java.getDeclaredField(name)
                field.isAccessible = true
                val scroller = field.get(picker) ?: return@forEach
                scroller.javaClass.getMethod("setFriction", Float::class.javaPrimitiveType).invoke(scroller, friction)
            } catch (_: Exception) {
                // тихо игнорируем — скроллер недоступен через reflection
            }
        }
    }

    /**
     * Пикер целого значения по шкале для освещённости: диапазон **0..100000**, шаги **1–10 → … → 90 → 100 → 200 → … → 900 → 1000 → …**
     *
     * @param activity [AppCompatActivity]
     * @param current текущее значение (будет [coerceIn] к 0..100000)
     * @param onSelected колбэк
     */
    fun showLightValuePicker(
        activity: AppCompatActivity,
        current: Int,
        onSelected: (Int) -> Unit
    ) {
        val scale = lightThresholdScale()
        val coerced = current.coerceIn(0, 100_000)
        // After clamping, some scale value is always >= coerced, so 150 starts on 200; coerceIn
        // still guards against -1.
        val initialIndex = scale.indexOf(coerced).takeIf { it >= 0 }
            ?: scale.indexOfFirst { it >= coerced }
                .coerceIn(0, scale.lastIndex)
        showIndexedPicker(
            activity = activity,
            title = "Порог (Освещённость)",
            values = scale,
            initialIndex = initialIndex,
            speedFactor = 10f,
            onSelected = onSelected
        )
    }

    /**
     * Пикер гистерезиса для освещённости — **только** значения из шкалы освещённости, не больше, чем [maxHysteresisFor] (LIGHT, threshold).
     *
     * @param activity [AppCompatActivity]
     * @param current текущий гистерезис (ограничивается сверху)
     * @param threshold текущий порог (для max по правилу half + потолок 200)
     * @param onSelected колбэк с выбранным целым
     */
    fun showLightHysteresisPicker(
        activity: AppCompatActivity,
        current: Int,
        threshold: Int,
        onSelected: (Int) -> Unit
    ) {
        val maxG = maxHysteresisFor(SensorKind.LIGHT, threshold)
        val scale = lightHysteresisScale(maxInclusive = maxG)
        // current is clamped first, and if no scale value reaches it the last one is used:
        // threshold 300 gives max 150, the scale ends at 100, so 150 snaps to 100.
        val snapped = snapToScale(current.coerceIn(0, maxG), scale)
        val initialIndex = scale.indexOf(snapped).coerceIn(0, scale.lastIndex)
        showIndexedPicker(
            activity = activity,
            title = "Гистерезис (Освещённость)",
            values = scale,
            initialIndex = initialIndex,
            speedFactor = 10f,
            onSelected = onSelected
        )
    }

    /**
     * Обычный [NumberPicker] по диапазону [min]..[max].
     *
     * @param activity [AppCompatActivity]
     * @param title заголовок
     * @param min минимум
     * @param max максимум
     * @param current текущее значение (будет ограничено)
     * @param speedFactor замедление прокрутки
     * @param onSelected результат
     */
    fun showNumberRangePicker(
        activity: AppCompatActivity,
        title: String,
        min: Int,
        max: Int,
        current: Int,
        speedFactor: Float,
        onSelected: (Int) -> Unit
    ) {
        val lo = minOf(min, max)
        val hi = maxOf(min, max)
        val clamped = current.coerceIn(lo, hi)
        // The picker works on offsets 0..maxIdx; labels show lo + offset and OK returns lo +
        // value. min 5, max -5 behaves like -5..5: 11 entries.
        val maxIdx = hi - lo
        val density = activity.resources.displayMetrics.density

        // NumberPicker needs at least maxValue - minValue + 1 labels; this array has exactly that
        // many.
        val displayed: Array<String> = Array(maxIdx + 1) { (lo + it).toString() }
        val picker = NumberPicker(activity).apply {
            minValue = 0
            maxValue = maxIdx.coerceAtLeast(0)
            value = (clamped - lo).coerceIn(0, maxValue)
            // No wrapping, so scrolling stops at lo and hi.
            wrapSelectorWheel = false
            setDisplayedValues(displayed)
            post { applyNumberPickerScrollSpeed(this@apply, speedFactor) }
        }

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * density).toInt(), (16 * density).toInt(), (24 * density).toInt(), (16 * density).toInt())
            setBackgroundColor(ThemeColors.bg(activity))
            val lp = LinearLayout.LayoutParams((100 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            addView(picker, lp)
            gravity = Gravity.CENTER
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("ОК") { _, _ -> onSelected(lo + picker.value) }
            .create()

        dialog.setOnShowListener {
            // Runs again once the dialog is shown; both passes set the same friction, so repeating
            // it does not compound the slowdown.
            picker.post { applyNumberPickerScrollSpeed(picker, speedFactor) }
        }
        dialog.show()
        // The size is set after show() so the dialog's own layout does not override it. 280dp fits
        // the 100dp picker plus 24dp padding on each side.
        dialog.window?.setLayout((280 * density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        // Dialog buttons are available only once the dialog is shown, so styling comes after
        // show() and the call is null-safe.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            text = "ОК"
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(ThemeColors.accent(activity))
        }
    }

    /**
     * @param activity владелец
     * @param title заголовок диалога
     * @param values отсортированный список допустимых значений
     * @param initialIndex стартовый индекс в [values]
     * @param speedFactor замедление
     * @param onSelected колбэк выбранного value
     */
    private fun showIndexedPicker(
        activity: AppCompatActivity,
        title: String,
        values: List<Int>,
        initialIndex: Int,
        speedFactor: Float,
        onSelected: (Int) -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        val picker = NumberPicker(activity).apply {
            minValue = 0
            maxValue = (values.size - 1).coerceAtLeast(0)
            value = initialIndex.coerceIn(0, maxValue)
            // Wrapping lets the wheel roll from the largest value back to the first.
            wrapSelectorWheel = true
            setDisplayedValues(values.map { it.toString() }.toTypedArray())
            post { applyNumberPickerScrollSpeed(this@apply, speedFactor) }
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * density).toInt(), (16 * density).toInt(), (24 * density).toInt(), (16 * density).toInt())
            setBackgroundColor(ThemeColors.bg(activity))
            val lp = LinearLayout.LayoutParams((100 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            addView(picker, lp)
            gravity = Gravity.CENTER
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("ОК") { _, _ -> onSelected(values[picker.value]) }
            .create()

        dialog.setOnShowListener {
            picker.post { applyNumberPickerScrollSpeed(picker, speedFactor) }
        }
        dialog.show()
        dialog.window?.setLayout((280 * density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            text = "ОК"
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(ThemeColors.accent(activity))
        }
    }
}
