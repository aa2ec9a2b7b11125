/*
 * One dialog row: its start time, kind, optional data index and view factory.
 */
package com.example.relebot.ui.dialog

import android.view.View

data class RowItem(
    val startTime: String,
    val isSingleTime: Boolean,
    val dataIndex: Int? = null,
    val createRow: () -> View,
)
