/*
 * Holds an AND/OR choice shown as two chip buttons styled through
 * AutomationEventsUiBuilder.applyChipSelected. setOr stores the mode, restyles both chips and
 * notifies onChanged. wire encodes AND as 0 and OR as 1.
 */
package com.example.relebot.ui.dialog

import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class EffectGrpChip(
    val btnAnd: Button,
    val btnOr: Button,
    var orMode: Boolean = false,
) {
    var onChanged: (() -> Unit)? = null
    fun wire() = if (orMode) 1 else 0
    fun setOr(orMode: Boolean) {
        // An unchanged mode only restyles the chips and does not call onChanged; styling happens
        // only when the button's context is an AppCompatActivity.
        if (this.orMode == orMode) {
            val d = btnAnd.resources.displayMetrics.density
            val a = btnAnd.context as? AppCompatActivity
            if (a != null) {
                AutomationEventsUiBuilder.applyChipSelected(a, btnAnd, !orMode, d)
                AutomationEventsUiBuilder.applyChipSelected(a, btnOr, orMode, d)
            }
            return
        }
        this.orMode = orMode
        val d = btnAnd.resources.displayMetrics.density
        (btnAnd.context as? AppCompatActivity)?.let {
            AutomationEventsUiBuilder.applyChipSelected(it, btnAnd, !orMode, d)
            AutomationEventsUiBuilder.applyChipSelected(it, btnOr, orMode, d)
        }
        onChanged?.invoke()
    }
}
