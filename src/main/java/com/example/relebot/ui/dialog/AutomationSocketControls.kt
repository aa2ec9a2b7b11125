package com.example.relebot.ui.dialog

import android.widget.CheckBox

// =======================================================
// Data holder — widgets einer Schaltsteckdosen-Zeile
// =======================================================

data class AutomationSocketControls(
    val cbSchedule       : CheckBox,
    val cbScheduleEvt    : CheckBox,
    val cbScheduleSir    : CheckBox,
    val grpSchedule      : EffectGrpChip,

    val cbTemp           : CheckBox,
    val cbTempEvt        : CheckBox,
    val cbTempSir        : CheckBox,
    val grpTemp          : EffectGrpChip,

    val cbHum            : CheckBox,
    val cbHumEvt         : CheckBox,
    val cbHumSir         : CheckBox,
    val grpHum           : EffectGrpChip,

    val cbLight          : CheckBox,
    val cbLightEvt       : CheckBox,
    val cbLightSir       : CheckBox,
    val grpLight         : EffectGrpChip,

    val cbMotion         : CheckBox,
    val cbMotionEvt      : CheckBox,
    val cbMotionSir      : CheckBox,
    val grpMotion        : EffectGrpChip,

    val cbContactEn      : List<CheckBox>,
    val cbContactSir     : List<CheckBox>,
    val grpContact       : List<EffectGrpChip>,

    val cbOnce           : CheckBox,
    val cbOnceEvt        : CheckBox,          // Event-Checkbox
    val cbOnceSir        : CheckBox,          // Sirene-Checkbox

    val applyOnceDim     : () -> Unit = {}
)
