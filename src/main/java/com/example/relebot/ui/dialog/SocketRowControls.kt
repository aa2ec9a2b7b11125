/*
 * Bundles one row's widgets, a checkbox, four buttons and two text fields, into a single value.
 */
package com.example.relebot.ui.dialog

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

data class SocketRowControls(
    val cbAut: CheckBox,
    val btnDirAbove: Button,
    val btnDirBelow: Button,
    val etVal: EditText,
    val btnActOn: Button,
    val btnActOff: Button,
    val etGister: EditText
)
