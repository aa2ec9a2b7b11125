/*
 * Fills a given bar with connect, notify and siren checkboxes and keeps them in step with
 * per-socket lists. install must run first to create the Controls. syncFlagsBar then sets each box
 * for the current socket without firing listeners, and reattaches the supplied handlers
 * afterwards.
 */
package com.example.relebot.ui.dialog

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.ui.theme.ThemeColors
import kotlin.jvm.internal.Ref

/**
 * Одна строка флажков: подключить, сообщить, сирена.
 */
object DialogConnectNotifyBar {

    data class Controls(
        val root: LinearLayout,
        val cbConnect: CheckBox,
        val cbNotify: CheckBox,
        val cbSiren: CheckBox
    )

    fun install(activity: AppCompatActivity, auxBar: LinearLayout): Controls {
        /**
         * Clearing first means a repeated install replaces the old row instead of adding another.
         */
        auxBar.removeAllViews()
        val cbConnect = installFlag(activity)
        val cbNotify = installFlag(activity)
        val cbSiren = installFlag(activity)
        FlagTrioLayout.install(
            activity,
            auxBar,
            listOf(
                FlagTrioLayout.Spec(cbConnect, "🔌", "Подключить"),
                FlagTrioLayout.Spec(cbNotify, "☁️", "Сообщить"),
                FlagTrioLayout.Spec(cbSiren, "🔔", "Сирена")
            ),
        )
        /**
         * Converts 10 dp to pixels for the bottom padding; at density 2.0 this gives 20 px.
         */
        val bottom = (10 * activity.resources.displayMetrics.density).toInt()
        auxBar.setPadding(auxBar.paddingLeft, auxBar.paddingTop, auxBar.paddingRight, bottom)
        auxBar.visibility = View.VISIBLE
        return Controls(auxBar, cbConnect, cbNotify, cbSiren)
    }

    private fun installFlag(activity: AppCompatActivity): CheckBox {
        val cb = CheckBox(activity)
        cb.text = ""
        cb.textSize = 12f
        cb.setTextColor(ThemeColors.text(activity))
        cb.setPadding(0, 0, 0, 0)
        return cb
    }

    /**
     * Ставит состояние флажка без вызова обработчика, затем снова привязывает обработчик.
     */
    fun setCheckedSilent(
        checkbox: CheckBox,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Unit
    ) {
        // Detaching the listener before setting isChecked keeps this change from reaching the
        // handler. bind reattaches it so that later taps are reported.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = checked
        bind(checkbox, onCheckedChange)
    }

    fun bind(checkbox: CheckBox, onCheckedChange: (Boolean) -> Unit) {
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            onCheckedChange(isChecked)
        }
    }

    /**
     * Флажки розетки [currentSocket] (с единицы) по спискам без вызова обработчиков.
     * Подключить — любое ненулевое значение (однократный запуск хранит 1 или 2).
     */
    fun syncFlagsBar(
        currentSocket: Ref.IntRef,
        connect: List<Int>,
        notify: List<Int>,
        siren: List<Int>,
        controls: Controls,
        onConnectChecked: (Boolean) -> Unit,
        onNotifyChecked: (Boolean) -> Unit,
        onSirenChecked: (Boolean) -> Unit
    ) {
        // Sockets count from 1, so socket 1 reads index 0. Socket 0, or a socket past the end of a
        // list, gives null, and that box stays unchecked.
        val i = currentSocket.element - 1
        setCheckedSilent(controls.cbConnect, (connect.getOrNull(i) ?: 0) != 0, onConnectChecked)
        // Notify and siren count as set only at exactly 1, while connect accepts any nonzero
        // value, so a connect entry of 2 still checks the box.
        setCheckedSilent(controls.cbNotify, notify.getOrNull(i) == 1, onNotifyChecked)
        setCheckedSilent(controls.cbSiren, siren.getOrNull(i) == 1, onSirenChecked)
    }
}
