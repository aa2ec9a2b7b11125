/*
 * Builds the device-sharing screen: a dialog listing users who have access to the signed-in
 * owner's devices, and a per-user editor that grants or revokes that access through ApiClient.
 * show() opens the list dialog at once and then fills it from getShares on the host's lifecycle
 * scope. The network calls run on Dispatchers.IO, and the views are updated back on the launching
 * context. showUserDialog turns a role radio group, device checkboxes and permission-bit
 * checkboxes into one ShareGrant per checked device. A successful save or revoke closes both
 * dialogs and calls show() again, so the list is reloaded from the server.
 */
package com.example.relebot.ui.dialog

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.example.relebot.api.ApiClient
import com.example.relebot.api.ShareGrant
import com.example.relebot.api.ShareRequest
import com.example.relebot.api.TokenManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Holds no data of its own beyond the open list dialog; every view is built on demand from the
 * host activity, and the host also supplies the coroutine scope, the device list and the log.
 */
class AccessDialogController(
    private val host: MainActivityUiHost,
) {

    /**
     * Permission bits that get a checkbox in the editor, paired with their labels; the order here
     * is the order shown and the order of serviceChecks.
     */
    private val services = listOf(
        0x0001 to "Вкл/выкл розеток",
        0x0002 to "Расписания",
        0x0004 to "Автоматизации и правила",
        0x0008 to "Однократный запуск",
        0x0010 to "Удержания сигналов (tct)",
        0x0020 to "ИК-команды",
        0x0040 to "Настройки и имена каналов",
        0x0400 to "Уведомления о событиях",
    )
    /**
     * Role presets as bit masks: family 0x047F is every bit in services, and admin 0x07FF
     * additionally sets 0x0080, 0x0100 and 0x0200, which have no checkbox.
     */
    private val presetPerms = mapOf("guest" to 0x0000, "family" to 0x047F, "admin" to 0x07FF)
    /**
     * The list dialog currently on screen; each show() call replaces it, so the editor dismisses
     * it through this field before reopening.
     */
    private var dialog: AlertDialog? = null
    /**
     * Read through the host on every access, so views are always built on the host's current
     * activity.
     */
    private val activity get() = host.hostActivity

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        root.addView(TextView(activity).apply {
            text = "Доступ к устройствам"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, dp(8))
        })
        val status = TextView(activity).apply { text = "Загрузка…" }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val addButton = button("Добавить пользователя").apply {
            setOnClickListener { showUserDialog(null) }
        }
        root.addView(status)
        root.addView(list)
        root.addView(addButton)
        root.addView(button("Закрыть").apply {
            setOnClickListener { dialog?.dismiss() }
        })
        val scroll = android.widget.ScrollView(activity).apply { addView(root) }
        dialog = AlertDialog.Builder(activity).setView(scroll).create()
        dialog?.show()

        val bearer = TokenManager.getBearerToken()
        if (bearer == null) {
            status.text = "Не авторизован"
            addButton.isEnabled = false
            return
        }
        host.hostLifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { ApiClient.service.getShares(bearer) }
                status.text = "Пользователи с доступом к вашим устройствам:"
                // Both null and an empty list show the hint; the loop below then adds nothing
                // because orEmpty() yields an empty list.
                if (response.users.isNullOrEmpty()) {
                    list.addView(text("Пока никого. Добавьте пользователя и отметьте доступные ему устройства и сервисы."))
                }
                // Each user becomes one row; a device without a name is listed by its device_id.
                response.users.orEmpty().forEach { user ->
                    val devices = user.devices.joinToString(", ") { it.name ?: it.device_id }
                    list.addView(
                        userRow(user.username, devices)
                    )
                }
            } catch (e: Exception) {
                // On failure the list stays empty and only the status line reports the error.
                status.text = "Ошибка загрузки: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Builds one list entry; its button opens the editor prefilled for that username.
     */
    private fun userRow(username: String, devices: String): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            addView(TextView(activity).apply {
                text = username
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(activity).apply {
                // A user with no devices gets a dash placeholder instead of a blank line.
                text = devices.ifBlank { "— устройств не отмечено —" }
                textSize = 13f
            })
            addView(Button(activity).apply {
                text = "Настроить"
                textSize = 12f
                setOnClickListener { showUserDialog(username) }
            })
        }
    }

    /**
     * A null username means adding a new user; otherwise the form is loaded with that user's
     * current access.
     */
    private fun showUserDialog(existingUsername: String?) {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(8))
        }
        layout.addView(text("Пользователь (имя входа):"))
        val username = EditText(activity).apply {
            hint = "логин из регистрации"
            // The login is editable only when adding, so an edit always saves under the same
            // username.
            setText(existingUsername ?: ""); isEnabled = existingUsername == null; setSingleLine()
        }
        layout.addView(username)
        layout.addView(text("Пользователь должен зарегистрироваться в приложении —").apply { textSize = 11f })
        layout.addView(text("затем укажите здесь его имя входа.").apply {
            textSize = 11f; setPadding(0, 0, 0, dp(4))
        })

        layout.addView(text("Роль (пресет прав):"))
        val roleNames = listOf(
            "admin" to "Админ — полный доступ (вкл. сеть, перезагрузку, прошивку)",
            "family" to "Семья — розетки, расписания, автоматизации, настройки",
            "guest" to "Гость — только просмотр",
        )
        val serviceChecks = mutableListOf<Pair<Int, CheckBox>>()
        var selectedRole = "guest"
        val roleGroup = RadioGroup(activity).apply {
            orientation = LinearLayout.VERTICAL
            roleNames.forEachIndexed { index, (role, label) ->
                addView(RadioButton(activity).apply {
                    text = label
                    textSize = 13f
                    // Ids are index plus one, so admin is 1, family 2 and guest 3; the when below
                    // depends on that order.
                    id = index + 1
                    isChecked = role == "guest"
                })
            }
            // Picking a role overwrites the service checkboxes with that role's preset, e.g.
            // family checks all eight and guest clears them. The listener is attached after the
            // buttons exist, so the initial guest check does not fire it.
            setOnCheckedChangeListener { _, checkedId ->
                selectedRole = when (checkedId) {
                    1 -> "admin"
                    2 -> "family"
                    else -> "guest"
                }
                fillServiceChecks(serviceChecks, presetPerms[selectedRole] ?: 0)
            }
            layout.addView(this)
        }
        var existingRole = "guest"

        layout.addView(text("Устройства:"))
        val deviceChecks = mutableListOf<Pair<String, CheckBox>>()
        // Only API devices that the user owns, or whose role is unknown, can be shared. A device
        // is keyed by apiDeviceId, or by its name when that id is null.
        host.deviceAdapter.items.filter { it.isApi && (it.accessRole == null || it.accessRole == "owner") }.forEach { device ->
            val checkBox = CheckBox(activity).apply { text = device.name; textSize = 13f }
            deviceChecks.add((device.apiDeviceId ?: device.name) to checkBox)
            layout.addView(checkBox)
        }

        layout.addView(text("Сервисы:"))
        services.forEach { (bit, label) ->
            val checkBox = CheckBox(activity).apply { text = label; textSize = 13f }
            serviceChecks.add(bit to checkBox)
            layout.addView(checkBox)
        }
        // Starts with every service unchecked, which matches the default guest preset of 0.
        fillServiceChecks(serviceChecks, 0)
        val bearer = TokenManager.getBearerToken()
        // При редактировании — подставляем текущий доступ: роль, набор служб,
        // галочки устройств.
        if (existingUsername != null && bearer != null) {
            host.hostLifecycleScope.launch {
                try {
                    // Any load failure is ignored, and the form keeps its defaults.
                    val shares = withContext(Dispatchers.IO) { ApiClient.service.getShares(bearer) }
                    val user = shares.users.orEmpty().firstOrNull { it.username == existingUsername }
                    if (user != null) {
                        // Role and perms are read from the first device only; Save writes the same
                        // role and perms to every device.
                        existingRole = user.devices.firstOrNull()?.role ?: "guest"
                        val allowed = user.devices.map { it.device_id }.toSet()
                        deviceChecks.forEach { (deviceId, check) -> check.isChecked = deviceId in allowed }
                        val currentPerms = user.devices.firstOrNull()?.perms ?: 0
                        // Only exact preset matches are detected. Custom perms such as 0x0381
                        // select the guest button, while the checkboxes below still show the
                        // stored bits.
                        val detectedRole = presetPerms.filterValues { it == currentPerms }.keys.firstOrNull() ?: "guest"
                        selectedRole = detectedRole
                        // Отметим соответствующую радио-кнопку
                        for (i in 0 until roleGroup.childCount) {
                            (roleGroup.getChildAt(i) as RadioButton).isChecked =
                                (roleNames.getOrNull(i)?.first ?: "guest") == selectedRole
                        }
                        // Must run after the radio loop: checking a button fires the group
                        // listener, which fills the preset bits, and this call puts back the
                        // user's actual bits.
                        fillServiceChecks(serviceChecks, currentPerms)
                    }
                } catch (_: Exception) { }
            }
        }

        // This local dialog shadows the field, so the list dialog is reached below through the
        // qualified this.
        val dialog = AlertDialog.Builder(activity).setView(wrapScroll(layout)).create()
        layout.addView(button("Сохранить").apply {
            setOnClickListener {
                val name = username.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(activity, "Укажите имя пользователя", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val grantedDevices = deviceChecks.filter { it.second.isChecked }.map { it.first }
                if (grantedDevices.isEmpty()) {
                    Toast.makeText(activity, "Отметьте хотя бы одно устройство", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Perms are rebuilt from the checkboxes; bits that have no checkbox (admin's 0x0080,
                // 0x0100 and 0x0200) come from the selected role's preset.
                val unlisted = services.fold(presetPerms[selectedRole] ?: 0) { acc, entry -> acc and entry.first.inv() }
                // Adds each checked bit; for example admin with only the first box checked gives
                // 0x0380 or 0x0001, which is 0x0381.
                val perms = serviceChecks.filter { it.second.isChecked }.fold(unlisted) { acc, entry -> acc or entry.first }
                val grants = grantedDevices.map { ShareGrant(it, selectedRole, perms) }
                // The token is read again at click time; if the user is no longer authorized, the
                // click does nothing.
                val bearerToken = TokenManager.getBearerToken() ?: return@setOnClickListener
                host.hostLifecycleScope.launch {
                    try {
                        val response = withContext(Dispatchers.IO) {
                            ApiClient.service.grantShare(bearerToken, ShareRequest(name, grants))
                        }
                        // Only the status "ok" counts as success; otherwise the server's error
                        // text is shown, or a generic message if there is none.
                        if (response.status == "ok") {
                            host.addLogMessage("Доступ: $name — ${grantedDevices.size} устройств, роль $selectedRole")
                            Toast.makeText(activity, "Сохранено", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                            this@AccessDialogController.dialog?.dismiss()
                            // Reopens the list so it reflects the saved grants.
                            show()
                        } else Toast.makeText(activity, response.error ?: "Не сохранено", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(activity, "Ошибка: ${errorText(e)}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
        if (existingUsername != null) {
            // Shown only when editing an existing user.
            layout.addView(button("Убрать доступ").apply {
                setOnClickListener {
                    val bearerToken = TokenManager.getBearerToken() ?: return@setOnClickListener
                    host.hostLifecycleScope.launch {
                        try {
                            // Any revoke call that does not throw is treated as done, and the list
                            // is then reloaded.
                            withContext(Dispatchers.IO) { ApiClient.service.revokeShare(bearerToken, existingUsername) }
                            host.addLogMessage("Доступ: $existingUsername отозван")
                            dialog.dismiss()
                            this@AccessDialogController.dialog?.dismiss()
                            show()
                        } catch (e: Exception) {
                            Toast.makeText(activity, "Ошибка: ${errorText(e)}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
        layout.addView(button("Отмена").apply { setOnClickListener { dialog.dismiss() } })
        dialog.show()
    }

    /**
     * Checks a box exactly when its bit is set in perms; for example 0x0003 checks the first two
     * boxes.
     */
    private fun fillServiceChecks(checks: List<Pair<Int, CheckBox>>, perms: Int) {
        checks.forEach { (bit, check) -> check.isChecked = (perms and bit) != 0 }
    }

    private fun errorText(e: Exception): String {
        if (e is retrofit2.HttpException) {
            try {
                // Reads the server's JSON "error" field from the error body. A parse failure or a
                // blank field falls back to the HTTP code.
                val parsed = e.response()?.errorBody()?.string()?.let { JSONObject(it).optString("error") }
                if (!parsed.isNullOrBlank()) return parsed
            } catch (_: Exception) {}
            return "Ошибка ${e.code()}"
        }
        // Errors that are not HTTP errors show their localized message, or a generic word if there
        // is none.
        return e.localizedMessage ?: "ошибка"
    }

    /**
     * Lets a long device list scroll inside the editor.
     */
    private fun wrapScroll(content: LinearLayout): android.widget.ScrollView =
        android.widget.ScrollView(activity).apply { addView(content) }

    /**
     * Label style shared by captions and hints; the top padding separates the form sections.
     */
    private fun text(value: String): TextView = TextView(activity).apply {
        text = value; textSize = 13f
        setPadding(0, dp(10), 0, dp(2))
    }

    private fun button(label: String): Button = Button(activity).apply { text = label }

    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(20) gives 40.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
