package com.example.relebot.ui.util

import android.widget.TextView
import com.example.relebot.R

/** Чипы автоматики на главном экране: зелёная рамка, когда режим включён хотя бы для одной розетки. */
object AutomationChipHelper {
    fun apply(chip: TextView, active: Boolean) {
        chip.setBackgroundResource(
            if (active) R.drawable.indicator_auto_on else R.drawable.indicator_auto_off
        )
    }
}
