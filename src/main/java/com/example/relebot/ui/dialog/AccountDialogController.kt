package com.example.relebot.ui.dialog

import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.relebot.R
import com.example.relebot.api.TokenManager

import kotlinx.coroutines.launch

/**
 * Диалоги аккаунта: переименование, смена пароля, деактивация и удаление навсегда.
 */
class AccountDialogController(
    private val host: MainActivityUiHost
) {
    private val activity: AppCompatActivity get() = host.hostActivity

    fun showRename() {
        if (!requireLogin()) return
        val density = activity.resources.displayMetrics.density
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            setText(TokenManager.getUsername().orEmpty())
        }
        val container = LinearLayout(activity).apply {
            val pad = (20 * density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Имя пользователя")
            .setView(container)
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .create()
        dialog.setOnShowListener {
            // The positive button is rebound so that a refused name keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val error = renameError(input.text.toString())
                if (error != null) {
                    input.error = error
                    return@setOnClickListener
                }
                val newName = input.text.toString().trim()
                host.hostLifecycleScope.launch {
                    val response = host.apiAccountService.renameUser(newName)
                    if (response != null && response.error.isNullOrBlank()) {
                        TokenManager.setUsername(response.username ?: newName)
                        host.updateApiStatusBar()
                        host.addLogMessage("Аккаунт переименован: ${response.username ?: newName}")
                        toast("Имя изменено")
                        dialog.dismiss()
                    } else {
                        input.error = response?.error ?: "Не удалось изменить имя"
                    }
                }
            }
        }
        dialog.show()
    }

    fun showChangePassword() {
        if (!requireLogin()) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_change_password, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        val etOld = view.findViewById<EditText>(R.id.etOldPassword)
        val etNew = view.findViewById<EditText>(R.id.etNewPassword)
        val etConfirm = view.findViewById<EditText>(R.id.etConfirmPassword)
        val tvError = view.findViewById<TextView>(R.id.tvError)
        val btnSave = view.findViewById<Button>(R.id.btnSavePassword)
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            val oldPassword = etOld.text.toString()
            val newPassword = etNew.text.toString()
            val error = passwordError(oldPassword, newPassword, etConfirm.text.toString())
            if (error != null) {
                showError(tvError, error)
                return@setOnClickListener
            }
            btnSave.isEnabled = false
            host.hostLifecycleScope.launch {
                // A refused old password comes back from the server as an HTTP error, which the
                // service reports as null.
                val response = host.apiAccountService.changePassword(oldPassword, newPassword)
                btnSave.isEnabled = true
                if (response != null && response.error.isNullOrBlank()) {
                    response.token?.takeIf { it.isNotBlank() }?.let { TokenManager.setToken(it) }
                    host.addLogMessage("Пароль изменён")
                    toast("Пароль изменён")
                    dialog.dismiss()
                } else {
                    showError(tvError, response?.error ?: "Не удалось сменить пароль. Проверьте текущий пароль.")
                }
            }
        }
        dialog.show()
    }

    fun showSoftDelete() {
        if (!requireLogin()) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_deactivate_account, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        val tvError = view.findViewById<TextView>(R.id.tvError)
        val btnDeactivate = view.findViewById<Button>(R.id.btnDeactivate)
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        btnDeactivate.setOnClickListener {
            btnDeactivate.isEnabled = false
            host.hostLifecycleScope.launch {
                val response = host.apiAccountService.softDeleteUser()
                btnDeactivate.isEnabled = true
                if (response != null && response.error.isNullOrBlank()) {
                    dialog.dismiss()
                    val until = response.permanent_delete_date?.let { "\nВосстановить можно до $it." }.orEmpty()
                    host.addLogMessage("Аккаунт деактивирован.$until")
                    toast("Аккаунт деактивирован.$until")
                    signOut()
                } else {
                    showError(tvError, response?.error ?: "Не удалось деактивировать аккаунт")
                }
            }
        }
        dialog.show()
    }

    fun showHardDelete() {
        if (!requireLogin()) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_delete_account_permanent, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        val etConfirm = view.findViewById<EditText>(R.id.etConfirmText)
        val tvError = view.findViewById<TextView>(R.id.tvError)
        val btnDelete = view.findViewById<Button>(R.id.btnDelete)
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        btnDelete.setOnClickListener {
            if (!deleteConfirmed(etConfirm.text.toString())) {
                showError(tvError, "Для подтверждения введите $DELETE_CONFIRM_WORD")
                return@setOnClickListener
            }
            btnDelete.isEnabled = false
            host.hostLifecycleScope.launch {
                val response = host.apiAccountService.hardDeleteUser()
                btnDelete.isEnabled = true
                if (response != null && response.error.isNullOrBlank()) {
                    dialog.dismiss()
                    host.addLogMessage("Аккаунт удалён навсегда")
                    toast("Аккаунт удалён")
                    signOut()
                } else {
                    showError(tvError, response?.error ?: "Не удалось удалить аккаунт")
                }
            }
        }
        dialog.show()
    }

    private fun requireLogin(): Boolean {
        if (TokenManager.isLoggedIn()) return true
        toast("Сначала войдите в аккаунт")
        return false
    }

    // The token is cleared before navigating, as the logout button of the settings dialog does.
    private fun signOut() {
        TokenManager.logout()
        host.updateApiStatusBar()
        host.navigateToLogin()
    }

    private fun showError(tvError: TextView, message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val DELETE_CONFIRM_WORD = "УДАЛИТЬ"

        /** Null when the name can be sent; the server takes 1–32 characters. */
        fun renameError(name: String): String? {
            val trimmed = name.trim()
            return when {
                trimmed.isEmpty() -> "Введите имя"
                trimmed.length > 32 -> "Не длиннее 32 символов"
                else -> null
            }
        }

        /** Null when the form can be sent. */
        fun passwordError(oldPassword: String, newPassword: String, confirm: String): String? = when {
            oldPassword.isEmpty() || newPassword.isEmpty() || confirm.isEmpty() -> "Заполните все поля"
            newPassword.length < 4 -> "Новый пароль — не короче 4 символов"
            newPassword != confirm -> "Пароли не совпадают"
            newPassword == oldPassword -> "Новый пароль совпадает с текущим"
            else -> null
        }

        fun deleteConfirmed(text: String): Boolean = text.trim().equals(DELETE_CONFIRM_WORD, ignoreCase = true)
    }
}
