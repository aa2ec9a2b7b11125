/*
 * Holds one effect row's name, its views and a callback that applies dimming.
 */
package com.example.relebot.ui.dialog

import android.widget.CheckBox
import android.widget.LinearLayout

data class EffectSlot(val name: String, val row: LinearLayout, val cbEn: CheckBox, val chip: EffectGrpChip, val applyDim: () -> Unit)
