/*
 * Builds and shows the app settings dialog, which covers account info, theme choice, a connection
 * check, an update check, the assistant alarm sound and account actions. show() inflates and sizes
 * the view, then wires each control. Theme cards come from setupThemePresets, and the connection
 * rows from runConnectionCheck, which shows a muted "running" state, probes off the click handler
 * and then writes results and a log line on the main thread. Most account buttons dismiss this
 * dialog before handing off to another controller, so only one dialog is visible at a time.
 * refreshAlarmSoundLabel is the one piece of state that outlives show(): it points at the newest
 * dialog's sound label.
 */
package com.example.relebot.ui.dialog

import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.example.relebot.R
import com.example.relebot.api.TokenManager
import com.example.relebot.network.ConnectionProbe
import com.example.relebot.service.AiAlarms
import com.example.relebot.service.AppUpdateManager
import com.example.relebot.ui.theme.AppThemePreset
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.theme.ThemeManager
import com.example.relebot.ui.theme.ThemePresetVisuals
import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two lambda parameters default to no-ops, so a host that passes nothing gets an access button
 * and a sound button that do nothing when tapped.
 */
class AppSettingsDialogController(
    private val host: MainActivityUiHost,
    private val accountDialogs: AccountDialogController,
    private val accountDevicesDialogs: AccountDevicesDialogController,
    private val appUpdateManager: AppUpdateManager,
    private val onOpenAccess: () -> Unit = {},
    private val launchAlarmSoundPicker: (Intent) -> Unit = {}
) {
    // Read through the host on every access rather than cached, so it follows whatever activity
    // the host currently exposes.
    private val activity: AppCompatActivity get() = host.hostActivity

    /** Обновляет подпись выбранного звука сигнала; задаётся при показе диалога. */
    var refreshAlarmSoundLabel: (() -> Unit)? = null

    fun show() {
        // Inflated with a null root, so the root's own layout params are dropped; the window size
        // set below decides the final dimensions.
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_app_settings, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()
        // Makes the window's default background transparent so only what the inflated layout draws
        // is visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val dm = activity.resources.displayMetrics
        val width = (dm.widthPixels * 0.8).toInt()
        // Measures at the exact dialog width with unbounded height to get the content's natural
        // height before the dialog is shown.
        dialogView.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Adds 16dp of slack and caps at 88% of the screen. Example: a 1080x2400 screen at density
        // 2.75 gives width 864 and cap 2112; content of 1500px becomes 1544 and is used as is,
        // while content of 2300px is cut to 2112.
        val contentHeight = dialogView.measuredHeight + (16f * dm.density).toInt()
        val maxHeight = (dm.heightPixels * 0.88).toInt()
        val height = minOf(contentHeight, maxHeight)
        dialog.window?.setLayout(width, height)

        val tvSettingsUser = dialogView.findViewById<TextView>(R.id.tvSettingsUser)
        // A logged-in user with no stored name is shown as a dash.
        tvSettingsUser.text = if (TokenManager.isLoggedIn()) {
            "Пользователь: ${TokenManager.getUsername() ?: "—"}"
        } else {
            "Не авторизован"
        }

        val tvConnectionAppStatus = dialogView.findViewById<TextView>(R.id.tvConnectionAppStatus)
        val tvConnectionMqttStatus = dialogView.findViewById<TextView>(R.id.tvConnectionMqttStatus)
        val btnConnectionCheck = dialogView.findViewById<Button>(R.id.btnConnectionCheck)
        setupThemePresets(dialogView, dialog)
        btnConnectionCheck.setOnClickListener {
            runConnectionCheck(btnConnectionCheck, tvConnectionAppStatus, tvConnectionMqttStatus)
        }

        val tvAppUpdateStatus = dialogView.findViewById<TextView>(R.id.tvAppUpdateStatus)
        val btnCheckAppUpdate = dialogView.findViewById<Button>(R.id.btnCheckAppUpdate)
        tvAppUpdateStatus.text = "Установленная версия: 1.0.68"
        btnCheckAppUpdate.setOnClickListener {
            // The button stays disabled until the callback runs, so repeated taps cannot start
            // overlapping checks.
            btnCheckAppUpdate.isEnabled = false
            tvAppUpdateStatus.text = "Проверяем обновление…"
            appUpdateManager.checkAndPrompt(true) { result ->
                btnCheckAppUpdate.isEnabled = true
                // An error wins over updateAvailable; the "up to date" text is used only when
                // there is no error and no update.
                tvAppUpdateStatus.text = when {
                    result.error != null -> "Версия ${result.currentVersion}; ошибка проверки"
                    result.updateAvailable -> "Доступна версия ${result.latest?.version}"
                    else -> "Установлена актуальная версия ${result.currentVersion}"
                }
            }
        }

        dialogView.findViewById<Button>(R.id.btnRenameUser).setOnClickListener {
            // Dismissing before opening the next dialog keeps two dialogs from stacking; the same
            // pattern repeats for the other account buttons.
            dialog.dismiss()
            accountDialogs.showRename()
        }

        dialogView.findViewById<Button>(R.id.btnChangePassword).setOnClickListener {
            dialog.dismiss()
            accountDialogs.showChangePassword()
        }

        dialogView.findViewById<Button>(R.id.btnAccountDevices).setOnClickListener {
            dialog.dismiss()
            accountDevicesDialogs.show()
        }

        val tvAlarmSoundTitle = dialogView.findViewById<TextView>(R.id.tvAlarmSoundTitle)
        // Each show() replaces this lambda, and it captures that dialog's TextView, so later calls
        // update the most recently shown dialog's label even after it is dismissed.
        refreshAlarmSoundLabel = { tvAlarmSoundTitle.text = AiAlarms.alarmSoundTitle(activity) }
        refreshAlarmSoundLabel?.invoke()
        dialogView.findViewById<Button>(R.id.btnAlarmSound).setOnClickListener {
            // The picker lists ringtones, offers the default entry, hides the silent entry and
            // preselects the stored sound URI.
            val picker = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Звук сигнала ассистента")
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                putExtra(
                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    AiAlarms.storedSoundUri(activity)
                )
            }
            // Launching goes through the constructor callback; this class never receives the
            // picked URI itself.
            launchAlarmSoundPicker(picker)
        }

        // Owners of API devices (not family or guest access) get the access management button
        val showAccessInfo = host.deviceAdapter.items.any {
            // A null accessRole counts too, since null equals neither "family" nor "guest". For
            // example, a list holding only one API device with role "guest" hides the button,
            // while adding an API device with role "owner" or null shows it.
            it.isApi && it.accessRole != "family" && it.accessRole != "guest"
        }
        if (showAccessInfo) {
            val accessButton = Button(activity).apply {
                text = "Доступ к устройствам (семья, гости)"
                textSize = 14f
                isAllCaps = false
                setOnClickListener {
                    dialog.dismiss()
                    onOpenAccess()
                }
            }
            // The new button goes directly after btnAccountDevices in that button's parent, and it
            // is added only if that parent is a ViewGroup.
            dialogView.findViewById<Button>(R.id.btnAccountDevices).parent.let { parent ->
                if (parent is ViewGroup) {
                    parent.addView(accessButton, parent.indexOfChild(dialogView.findViewById(R.id.btnAccountDevices)) + 1)
                }
            }
        }

        // Order matters: the token is cleared before the status bar refresh, so the bar reflects
        // the logged-out state before navigation to login.
        dialogView.findViewById<Button>(R.id.btnLogout).setOnClickListener {
            dialog.dismiss()
            TokenManager.logout()
            host.updateApiStatusBar()
            host.addLogMessage("Выход из аккаунта")
            host.navigateToLogin()
        }

        dialogView.findViewById<Button>(R.id.btnSoftDeleteAccount).setOnClickListener {
            dialog.dismiss()
            accountDialogs.showSoftDelete()
        }

        dialogView.findViewById<Button>(R.id.btnHardDeleteAccount).setOnClickListener {
            dialog.dismiss()
            accountDialogs.showHardDelete()
        }

        dialogView.findViewById<Button>(R.id.btnSettingsBack).setOnClickListener {
            // Only this button cancels a pending command wait; other ways of closing the dialog do
            // not call it.
            host.cancelInFlightCommandWait()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun setupThemePresets(dialogView: View, dialog: AlertDialog) {
        val list = dialogView.findViewById<LinearLayout>(R.id.themePresetList)
        val sectionHeader = dialogView.findViewById<View>(R.id.themeSectionHeader)
        val ivExpand = dialogView.findViewById<ImageView>(R.id.ivThemeExpand)
        val tvCurrent = dialogView.findViewById<TextView>(R.id.tvThemeCurrent)
        val inflater = LayoutInflater.from(activity)
        // Read once at setup to set the initial highlight; the click handler re-reads the stored
        // preset instead of relying on this value.
        val selectedPreset = ThemeManager.getPreset(activity)
        val cards = mutableListOf<MaterialCardView>()

        // Indexes cards by position in entriesList, so it must run only after the build loop has
        // added one card per entry in that same order.
        fun refreshSelection(preset: AppThemePreset) {
            tvCurrent.text = ThemePresetVisuals.labelFor(activity, preset)
            AppThemePreset.entriesList.forEachIndexed { index, entry ->
                val card = cards[index]
                val isSelected = entry == preset
                card.findViewById<ImageView>(R.id.ivThemeSelected).visibility =
                    if (isSelected) View.VISIBLE else View.GONE
                card.strokeColor = if (isSelected) {
                    ThemeColors.accent(activity)
                } else {
                    ThemeColors.border(activity)
                }
                // A 2dp stroke marks the selected card and 1dp the others; at density 3 that is
                // 6px versus 3px.
                card.strokeWidth = ((if (isSelected) 2f else 1f) * activity.resources.displayMetrics.density).toInt()
            }
        }

        fun setExpanded(expanded: Boolean) {
            list.visibility = if (expanded) View.VISIBLE else View.GONE
            // The arrow turns 180 degrees when open, and the content description names the action
            // a tap would do next.
            ivExpand.rotation = if (expanded) 180f else 0f
            ivExpand.contentDescription = activity.getString(
                if (expanded) R.string.theme_section_collapse else R.string.theme_section_expand
            )
        }

        AppThemePreset.entriesList.forEach { preset ->
            val card = inflater.inflate(R.layout.item_theme_preset, list, false) as MaterialCardView
            val visual = ThemePresetVisuals.forPreset(preset)
            card.findViewById<View>(R.id.swPreviewBg).setBackgroundColor(
                ContextCompat.getColor(activity, visual.bgColorRes)
            )
            card.findViewById<View>(R.id.swPreviewAccent).setBackgroundColor(
                ContextCompat.getColor(activity, visual.accentColorRes)
            )
            card.findViewById<TextView>(R.id.tvThemePresetLabel).text =
                ThemePresetVisuals.labelFor(activity, preset)
            card.findViewById<TextView>(R.id.tvThemePresetHint).text =
                activity.getString(visual.hintRes)
            card.setOnClickListener {
                // Tapping the active preset only redraws the highlight. Any other preset is saved
                // first, then the dialog is dismissed and the activity is recreated, so it is
                // rebuilt with the new preset.
                if (preset == ThemeManager.getPreset(activity)) {
                    refreshSelection(preset)
                    return@setOnClickListener
                }
                ThemeManager.setPreset(activity, preset)
                dialog.dismiss()
                activity.recreate()
            }
            cards.add(card)
            list.addView(card)
        }

        // Toggles from the list's current visibility, so the header needs no separate expanded
        // flag.
        sectionHeader.setOnClickListener { setExpanded(list.visibility != View.VISIBLE) }
        refreshSelection(selectedPreset)
        // The theme list starts collapsed each time the dialog opens, with the current preset
        // shown in the header label.
        setExpanded(false)
    }

    private fun runConnectionCheck(
        button: Button,
        tvAppStatus: TextView,
        tvMqttStatus: TextView
    ) {
        val running = activity.getString(R.string.connection_check_running)
        val okLabel = activity.getString(R.string.connection_check_ok)
        val failLabel = activity.getString(R.string.connection_check_fail)

        button.isEnabled = false
        // Both rows show the running text in the muted style until the probe finishes.
        applyProbeStatus(tvAppStatus, running, null)
        applyProbeStatus(tvMqttStatus, running, null)

        // Tied to the host's lifecycle scope, so leaving that lifecycle cancels the probe; UI
        // writes are then forced onto the main thread with withContext.
        host.hostLifecycleScope.launch {
            val result = ConnectionProbe.checkAll()
            withContext(Dispatchers.Main) {
                applyProbeResult(tvAppStatus, result.app, okLabel, failLabel)
                applyProbeResult(tvMqttStatus, result.automodule, okLabel, failLabel)
                button.isEnabled = true
                host.addLogMessage(
                    "Проверка связи: приложение=${statusLog(result.app)}, " +
                        "автомодуль=${statusLog(result.automodule)}"
                )
            }
        }
    }

    private fun applyProbeResult(
        textView: TextView,
        result: ConnectionProbe.ProbeResult,
        okLabel: String,
        failLabel: String
    ) {
        // A result's ok flag alone decides both the label and the style; the detail text only
        // reaches the log.
        if (result.ok) {
            applyProbeStatus(textView, okLabel, ok = true)
        } else {
            applyProbeStatus(textView, failLabel, ok = false)
        }
    }

    // ok = null means the check is in progress and is shown muted. The current typeface keeps the
    // font family and changes only the style.
    private fun applyProbeStatus(textView: TextView, text: String, ok: Boolean?) {
        textView.text = text
        when (ok) {
            true -> {
                // Typeface.create with NORMAL builds an unbolded face from the current one, which
                // clears the bold left by an earlier failure, while setTypeface with a NORMAL
                // style would keep a bold face as it is.
                textView.setTypeface(Typeface.create(textView.typeface, Typeface.NORMAL))
                textView.setTextColor(ThemeColors.statusOk(activity))
            }
            false -> {
                textView.setTypeface(textView.typeface, Typeface.BOLD)
                textView.setTextColor(ThemeColors.statusError(activity))
            }
            null -> {
                textView.setTypeface(Typeface.create(textView.typeface, Typeface.NORMAL))
                textView.setTextColor(ThemeColors.textMuted(activity))
            }
        }
    }

    private fun statusLog(result: ConnectionProbe.ProbeResult): String {
        // Produces log fragments such as "OK", or "FAIL (" followed by the probe's detail text and
        // ")".
        return if (result.ok) "OK" else "FAIL (${result.detail})"
    }
}
