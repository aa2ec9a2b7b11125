/*
 * Inflates one shared dialog layout (socket selector, title lines, aux bar, progress bar, footer
 * buttons), puts a caller-chosen content layout into its host frame, and keeps the looked-up
 * views. inflate builds the shell and at once puts it into the loading state. Callers later call
 * finishInitialLoad to reveal or keep hiding the content, and showSaveProgress while saving. The
 * aux bar is only toggled when it has children, so an empty aux bar keeps the visibility its
 * layout gives it.
 */
package com.example.relebot.ui.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.R
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Общий shell диалога реле: вся верхушка (селектор розеток + заголовок + aux-бар
 * + progress + футер) в одном месте.
 */
internal class SocketDialogShell private constructor(
    val root: View,
    val tvSocketTitleLine1: TextView,
    val tvSocketTitleLine2: TextView,
    val socketButtonsContainer: LinearLayout,
    val auxBarContainer: LinearLayout,
    val contentFrame: View,
    val contentHost: FrameLayout,
    val contentRoot: View,
    val pbDialog: LinearProgressIndicator,
    val btnCancel: Button,
    val btnSave: Button,
    val selectorBar: SocketSelectorBar
) {

    /** Начальное состояние: крутим индикатор, контент/кнопки/aux скрыты, «Save» выключен. */
    fun beginInitialLoad() {
        pbDialog.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the content's space in the layout, so revealing it does
        // not resize the dialog.
        contentHost.visibility = View.INVISIBLE
        socketButtonsContainer.visibility = View.INVISIBLE
        if (auxBarContainer.childCount > 0) auxBarContainer.visibility = View.INVISIBLE
        btnSave.isEnabled = false
    }

    /**
     * Завершение начальной загрузки: убираем индикатор, показываем (или оставляем
     * скрытыми) контент/селектор/aux в зависимости от [ready], включаем/выключаем «Save».
     */
    fun finishInitialLoad(ready: Boolean) {
        pbDialog.visibility = View.GONE
        // When not ready, content, selector and any aux bar stay INVISIBLE and Save stays
        // disabled.
        val visibility = if (ready) View.VISIBLE else View.INVISIBLE
        contentHost.visibility = visibility
        socketButtonsContainer.visibility = visibility
        if (auxBarContainer.childCount > 0) {
            auxBarContainer.visibility = visibility
        }
        btnSave.isEnabled = ready
    }

    /** Индикатор прогресса + reveal на время сохранения/применения. */
    fun showSaveProgress() {
        // Reuses the same bar that showed the initial load.
        DialogSaveProgressHelper.showAndReveal(pbDialog)
    }

    companion object {

        /**
         * Надуть shell + контент и проинициализировать селектор розеток.
         *
         * @param contentLayoutRes какой скелет контента вставить в [contentHost].
         */
        fun inflate(activity: AppCompatActivity, contentLayoutRes: Int): SocketDialogShell {
            val inflater: LayoutInflater = activity.layoutInflater
            // Inflated with a null parent, so the root's layout_ attributes are not applied until
            // the dialog attaches it.
            val root = inflater.inflate(R.layout.dialog_socket_shell, null)

            val contentHost = root.findViewById<FrameLayout>(R.id.contentHost)
            // With attachToRoot true, inflate returns contentHost itself, not the inflated
            // layout's root view.
            val contentRoot = inflater.inflate(contentLayoutRes, contentHost, true)
            // Looked up first because the selector bar is built on this same container.
            val socketButtonsContainer = root.findViewById<LinearLayout>(R.id.socketButtonsContainer)

            val shell = SocketDialogShell(
                root = root,
                tvSocketTitleLine1 = root.findViewById(R.id.tvSocketTitleLine1),
                tvSocketTitleLine2 = root.findViewById(R.id.tvSocketTitleLine2),
                socketButtonsContainer = socketButtonsContainer,
                auxBarContainer = root.findViewById(R.id.auxBarContainer),
                contentFrame = root.findViewById(R.id.contentFrame),
                contentHost = contentHost,
                contentRoot = contentRoot,
                pbDialog = root.findViewById(R.id.pbDialog),
                btnCancel = root.findViewById(R.id.btnCancel),
                btnSave = root.findViewById(R.id.btnSave),
                selectorBar = SocketSelectorBar(activity, socketButtonsContainer)
            )

            // Every shell starts in the loading state; finishInitialLoad must follow to show
            // content and enable Save.
            shell.beginInitialLoad()

            return shell
        }
    }
}
