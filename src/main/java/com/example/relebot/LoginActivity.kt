package com.example.relebot

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.relebot.api.ApiClient
import com.example.relebot.api.AuthResponse
import com.example.relebot.api.LoginDeactivatedResponse
import com.example.relebot.api.LoginRequest
import com.example.relebot.api.RegisterRequest
import com.example.relebot.api.TokenManager
import com.example.relebot.databinding.DialogAccountDeactivatedBinding
import com.example.relebot.databinding.DialogRestoreAccountBinding
import com.example.relebot.ui.theme.SystemBars
import com.example.relebot.ui.theme.ThemeManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Экран входа: вход, регистрация или работа без аккаунта; деактивированный аккаунт можно
 * восстановить.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvError: TextView
    private lateinit var buttons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        // As in MainActivity: the theme goes before super.onCreate and inflation.
        ThemeManager.applyActivityTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        SystemBars.apply(this)
        TokenManager.init(this)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        tvError = findViewById(R.id.tvError)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val btnSkip = findViewById<Button>(R.id.btnSkip)
        buttons = listOf(btnLogin, btnRegister, btnSkip)
        TokenManager.getUsername()?.let { etUsername.setText(it) }

        btnLogin.setOnClickListener { submit(register = false) }
        btnRegister.setOnClickListener { submit(register = true) }
        // Без аккаунта: только локальные устройства.
        btnSkip.setOnClickListener { openMain() }
    }

    private fun submit(register: Boolean) {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            showError("Введите имя пользователя и пароль")
            return
        }
        tvError.visibility = View.GONE
        setBusy(true)
        lifecycleScope.launch {
            try {
                if (register) {
                    val response = withContext(Dispatchers.IO) {
                        ApiClient.service.register(RegisterRequest(username = username, password = password))
                    }
                    onAuthorized(response, username)
                } else {
                    val response = withContext(Dispatchers.IO) {
                        ApiClient.service.loginRaw(LoginRequest(username = username, password = password))
                    }
                    if (response.isSuccessful) {
                        onAuthorized(response.body(), username)
                    } else {
                        val body = withContext(Dispatchers.IO) { response.errorBody()?.string() }
                        onLoginRefused(response.code(), body, username)
                    }
                }
            } catch (e: HttpException) {
                // register returns a bare body, so its refusals arrive as HttpException.
                val body = withContext(Dispatchers.IO) { e.response()?.errorBody()?.string() }
                showError("Ошибка регистрации: ${errorText(body) ?: "HTTP ${e.code()}"}")
            } catch (e: Exception) {
                showError("Нет связи с сервером: ${e.localizedMessage ?: e.javaClass.simpleName}")
            } finally {
                setBusy(false)
            }
        }
    }

    private fun onAuthorized(response: AuthResponse?, username: String) {
        val token = response?.token
        if (token.isNullOrBlank()) {
            showError(response?.error ?: response?.message ?: "Сервер не выдал токен")
            return
        }
        TokenManager.setToken(token)
        TokenManager.setUsername(username)
        openMain()
    }

    private fun onLoginRefused(code: Int, body: String?, username: String) {
        val deactivated = parse(body, LoginDeactivatedResponse::class.java)
        if (code == 403 && deactivated?.error == "account_deactivated") {
            // The refusal carries a token that is good only for restoring the account.
            showDeactivated(deactivated, parse(body, AuthResponse::class.java)?.token, username)
            return
        }
        showError(
            when (code) {
                401 -> "Неверное имя пользователя или пароль"
                else -> "Ошибка входа: ${errorText(body) ?: "HTTP $code"}"
            }
        )
    }

    private fun showDeactivated(info: LoginDeactivatedResponse, token: String?, username: String) {
        val binding = DialogAccountDeactivatedBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(binding.root).create()
        info.message?.takeIf { it.isNotBlank() }?.let { binding.tvMessage.text = it }
        // The reply names no dates, so the period block stays hidden.
        binding.llPeriodInfo.visibility = View.GONE
        val canRestore = info.can_restore && !token.isNullOrBlank()
        binding.btnRestore.visibility = if (canRestore) View.VISIBLE else View.GONE
        binding.btnClose.setOnClickListener { dialog.dismiss() }
        binding.btnRestore.setOnClickListener {
            dialog.dismiss()
            if (token != null) confirmRestore(token, username)
        }
        showError(info.message ?: "Аккаунт деактивирован")
        dialog.show()
    }

    private fun confirmRestore(token: String, username: String) {
        val binding = DialogRestoreAccountBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(binding.root).create()
        binding.btnCancel.setOnClickListener { dialog.dismiss() }
        binding.btnRestore.setOnClickListener {
            dialog.dismiss()
            setBusy(true)
            lifecycleScope.launch {
                val restored = try {
                    withContext(Dispatchers.IO) { ApiClient.service.restoreUser("Bearer $token") }
                } catch (e: Exception) {
                    null
                }
                setBusy(false)
                if (restored != null && restored.error.isNullOrBlank()) {
                    onAuthorized(AuthResponse(token = token), username)
                } else {
                    showError("Не удалось восстановить аккаунт: ${restored?.error ?: "нет связи с сервером"}")
                }
            }
        }
        dialog.show()
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun setBusy(busy: Boolean) {
        buttons.forEach { it.isEnabled = !busy }
    }

    private fun errorText(body: String?): String? =
        parse(body, AuthResponse::class.java)?.let { it.error ?: it.message }?.takeIf { it.isNotBlank() }

    private fun <T> parse(body: String?, type: Class<T>): T? =
        try {
            body?.let { Gson().fromJson(it, type) }
        } catch (_: Exception) {
            null
        }
}
