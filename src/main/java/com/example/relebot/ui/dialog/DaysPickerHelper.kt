/*
 * Shows a modal dialog for picking days of the week and returns the choice as a 7-bit mask, where
 * each bit stands for one checkbox. The starting mask sets the checkboxes, and the preset buttons
 * overwrite them. Only OK reads the checkboxes back into a mask and passes it to the callback.
 * Cancel leaves the caller untouched.
 */
package com.example.relebot.ui.dialog

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.R
import com.example.relebot.ui.theme.ThemeColors

object DaysPickerHelper {
    fun show(
        activity: AppCompatActivity,
        currentMask: Int,
        rowIndex: Int,
        onDaysSelected: (Int) -> Unit
    ) {
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_days_picker, null)
        // List order fixes the bit mapping: index 0 (Monday) is bit 0 and index 6 (Sunday) is bit
        // 6. Both mask helpers index exactly these seven entries.
        val checkboxes = listOf(
            view.findViewById<CheckBox>(R.id.cbMon),
            view.findViewById<CheckBox>(R.id.cbTue),
            view.findViewById<CheckBox>(R.id.cbWed),
            view.findViewById<CheckBox>(R.id.cbThu),
            view.findViewById<CheckBox>(R.id.cbFri),
            view.findViewById<CheckBox>(R.id.cbSat),
            view.findViewById<CheckBox>(R.id.cbSun)
        )
        val btnAllDays = view.findViewById<Button>(R.id.btnAllDays)
        val btnWeekdays = view.findViewById<Button>(R.id.btnWeekdays)
        val btnWeekends = view.findViewById<Button>(R.id.btnWeekends)

        // инициализация состояния чекбоксов
        updateCheckboxesFromMask(checkboxes, currentMask)

        // Presets only change the checkboxes. Nothing reaches the callback until OK is pressed.
        btnAllDays.setOnClickListener {
            updateCheckboxesFromMask(checkboxes, 0b1111111)
        }
        // 0b0011111 sets bits 0–4, which is Monday through Friday.
        btnWeekdays.setOnClickListener {
            updateCheckboxesFromMask(checkboxes, 0b0011111)
        }
        // 0b1100000 sets bits 5 and 6, which is Saturday and Sunday.
        btnWeekends.setOnClickListener {
            updateCheckboxesFromMask(checkboxes, 0b1100000)
        }

        // The title shows rowIndex + 1, so row 0 appears as period 1.
        val builder = AlertDialog.Builder(activity)
            .setTitle("Выбор дней недели для периода ${rowIndex + 1}")
            .setView(view)
            .setPositiveButton("OK") { _, _ ->
                onDaysSelected(getMaskFromCheckboxes(checkboxes))
            }
            .setNegativeButton("Отмена", null)

        val dialog: AlertDialog = builder.create()
        DialogWindowHelper.applyTransparentWindow(dialog)

        // Когда диалог показывается — задаём кнопкам акцентный цвет темы
        // и минимальную высоту 48dp.
        dialog.setOnShowListener {
            DialogWindowHelper.applyTransparentWindow(dialog)
            for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
                // Dialog buttons only exist after the dialog is shown, so styling is done in this
                // listener; a missing button is skipped.
                val btn: Button? = dialog.getButton(which)
                if (btn != null) {
                    btn.backgroundTintList = ColorStateList.valueOf(ThemeColors.accent(activity))
                    btn.setTextColor(Color.WHITE)
                    btn.isAllCaps = false
                    // Converts 48 dp to pixels. For example, density 2.0 gives 96 px, and toInt
                    // truncates any fraction.
                    btn.minHeight = (48 * activity.resources.displayMetrics.density).toInt()
                }
            }
        }

        dialog.show()
    }

    /**
     * Bit day of the mask decides checkbox day, and bits above 6 are ignored. For example, mask
     * 0b0000101 checks Monday and Wednesday.
     */
    private fun updateCheckboxesFromMask(checkboxes: List<CheckBox>, mask: Int) {
        for (day in 0..6) {
            checkboxes[day].isChecked = (mask and (1 shl day)) != 0
        }
    }

    private fun getMaskFromCheckboxes(checkboxes: List<CheckBox>): Int {
        var mask = 0
        for (day in 0..6) {
            if (checkboxes[day].isChecked) mask = mask or (1 shl day)
        }
        // With nothing checked, the result is 0b1111111 (127), so the callback never receives 0.
        return if (mask == 0) 0b1111111 else mask // если не выбрано, то все дни
    }
}
