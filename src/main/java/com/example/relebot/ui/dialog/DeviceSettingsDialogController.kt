/*
 * Builds and runs the device settings dialog. It inflates a form, fills it from a
 * DeviceSettingsBundle, lets the user switch between the AP and client network profiles, and hands
 * saving to SaveSettingsRunner. The current draft is a DialogState stored as a keyed tag on the
 * root view, and every reader fetches it from there, so bindDialogState must run whenever the
 * draft is replaced. A dialog can open in a loading state with a placeholder bundle and disabled
 * inputs; showOrUpdate later completes that load in place or rebinds a dialog already shown for
 * the same device. MAX link status is fetched through ApiClient with the bearer token and shown on
 * a label and a button, and a save that wants MAX is held until the account is linked.
 */
package com.example.relebot.ui.dialog

import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.R
import com.example.relebot.Device
import com.example.relebot.api.ApiClient
import com.example.relebot.api.MaxLinkStatusResponse
import com.example.relebot.api.TokenManager
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.DeviceSettings
import com.example.relebot.domain.model.DeviceSettingsBundle
import com.example.relebot.domain.model.WifiMode
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch
import com.example.relebot.domain.protocol.WwPatchUtils
import com.example.relebot.ui.theme.ThemeColors
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Tracks the most recently shown settings dialog through activeDialog, activeView and
 * activeDevice. show() builds a new dialog on every call and does not close an earlier one; the
 * tracking fields simply move to the newest dialog.
 */
class DeviceSettingsDialogController(
    internal val host: MainActivityUiHost,
    internal val wifiHelper: WifiConnectionHelper,
) {
    /**
     * Cleared by the dismiss listener only when the dialog being dismissed is still this one, so
     * an older dialog closing late does not wipe the references to a newer one.
     */
    private var activeDialog: AlertDialog? = null
    private var activeView: View? = null
    /**
     * Compared with Device.matches in isShowingFor, so updates meant for another device never
     * touch the open form.
     */
    private var activeDevice: Device? = null
    /**
     * Set by show and showOrUpdate and kept after dismissal. bindDialogState uses it to re-apply
     * the owner-only buttons, and applyBundleToView uses it for the live client IP fallback.
     */
    private var lastDevice: Device? = null
    /**
     * One-shot hook: the next dismiss of any dialog bound by this controller runs it once and then
     * clears it.
     */
    private var nextDismissCallback: (() -> Unit)? = null

    /**
     * Rebuilt by bindChannelLabelFields every time the function fields are applied. readFormValues
     * maps these lists in order, so list order is channel index order, and they always belong to
     * the most recently bound view.
     */
    private val rozNameEds = mutableListOf<EditText>()
    private val contactNameEds = mutableListOf<EditText>()
    internal val activity: AppCompatActivity get() = host.hostActivity

    /** Draft of server bundle + mode shown in the form (network edits apply to this profile only). */
    internal data class DialogState(
        var bundle: DeviceSettingsBundle,
        var editingMode: WifiMode,
        /** Skip network flush while applying mode via programmatic toggle (see [setupWifiModeToggle]). */
        var suppressToggleEvents: Boolean = false,
    )

    /**
     * Returns null when the view carries no state under this key or the tag has another type; the
     * radio group's id serves only as the tag key.
     */
    internal fun dialogState(view: View): DialogState? =
        view.getTag(R.id.rgWifiMode) as? DialogState

    /**
     * Every rebind also refreshes the owner-only buttons, so visibility follows the latest Device
     * even when the draft is replaced mid-dialog.
     */
    internal fun bindDialogState(view: View, state: DialogState) {
        view.setTag(R.id.rgWifiMode, state)
        lastDevice?.let { applyAccessRestrictions(view, it) }
    }

    /**
     * Non-owners lose four buttons: both Wi-Fi mode buttons and both firmware buttons. Missing
     * views are skipped through the safe calls.
     */
    private fun applyAccessRestrictions(view: View, device: Device) {
        val owner = device.isAccessOwner
        view.findViewById<Button>(R.id.btnModeAp)?.visibility =
            if (owner) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btnModeClient)?.visibility =
            if (owner) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btnUpdateFirmware)?.visibility =
            if (owner) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.btnCheckFirmwareUpdates)?.visibility =
            if (owner) View.VISIBLE else View.GONE
    }

    /** ID в микросервисе по логину аккаунта (не берётся с устройства). */
    private fun suggestedMaxUserIdFromAccount(settings: DeviceSettings): String? {
        // Suggests an id only when the device reports the maxUserId key with a blank value and a
        // user is logged in. For example, hasMaxUserIdKey=true, maxUserId=" " and username "user1"
        // give "user1". A non-blank device value, a missing key or a logged-out state gives null.
        val fromDevice = settings.maxUserId?.trim().orEmpty()
        if (!settings.hasMaxUserIdKey || fromDevice.isNotEmpty()) return null
        val username = TokenManager.getUsername()?.trim().orEmpty()
        if (TokenManager.isLoggedIn() && username.isNotEmpty()) return username
        return null
    }

    /**
     * With a suggestion, the field stays empty and the suggestion appears only as the hint plus a
     * notice. resolveMaxUserIdForSave then supplies it at save time unless the user types
     * something else.
     */
    private fun bindMaxUserIdField(view: View, settings: DeviceSettings) {
        val et = view.findViewById<EditText>(R.id.etMaxUserId)
        val notOnDevice = view.findViewById<TextView>(R.id.tvMaxUserIdNotOnDevice)
        val suggested = suggestedMaxUserIdFromAccount(settings)
        if (suggested != null) {
            et.setText("")
            et.hint = view.context.getString(R.string.settings_max_user_id_hint_suggested, suggested)
            notOnDevice.visibility = View.VISIBLE
        } else {
            et.setText(settings.maxUserId ?: "")
            et.hint = null
            notOnDevice.visibility = View.GONE
        }
    }

    /**
     * Does nothing when there is no suggestion. Otherwise it keeps the hint and notice visible
     * while the field is empty and hides both as soon as text is typed.
     */
    private fun refreshMaxUserIdSuggestionUi(view: View, settings: DeviceSettings) {
        val suggested = suggestedMaxUserIdFromAccount(settings) ?: return
        val et = view.findViewById<EditText>(R.id.etMaxUserId)
        val notOnDevice = view.findViewById<TextView>(R.id.tvMaxUserIdNotOnDevice)
        val typed = et.text?.toString()?.trim().orEmpty()
        if (typed.isEmpty()) {
            et.hint = view.context.getString(R.string.settings_max_user_id_hint_suggested, suggested)
            notOnDevice.visibility = View.VISIBLE
        } else {
            et.hint = null
            notOnDevice.visibility = View.GONE
        }
    }

    /**
     * Typed text wins. An empty field falls back to the account suggestion, and with no suggestion
     * the result is an empty string. readNetworkProfileFromView turns that empty string into null,
     * while readFormValues passes it on as is.
     */
    private fun resolveMaxUserIdForSave(view: View, settings: DeviceSettings): String {
        val typed = view.findViewById<EditText>(R.id.etMaxUserId).text?.toString()?.trim().orEmpty()
        if (typed.isNotEmpty()) return typed
        return suggestedMaxUserIdFromAccount(settings).orEmpty()
    }

    /**
     * Any failure to start the ACTION_VIEW activity, for example no app able to handle the URI,
     * ends in a short toast instead of a crash.
     */
    private fun openMaxDeepLink(url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.settings_max_offer_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Either signal counts: the boolean flag or a status string equal to "linked". A null response
     * is never linked.
     */
    private fun isMaxLinked(status: com.example.relebot.api.MaxLinkStatusResponse?): Boolean =
        status?.linked == true || status?.status == "linked"

    /**
     * Must run on the main thread; the suspend callers switch with withContext(Dispatchers.Main).
     * Null hides the label and shows the default bind button. Otherwise the result is one of three
     * looks: linked, "stopped", or anything else treated as not linked.
     */
    internal fun applyMaxLinkStatusUi(
        view: View,
        status: com.example.relebot.api.MaxLinkStatusResponse?,
    ) {
        // Without the status label the whole update is skipped, including the button.
        val tvStatus = view.findViewById<TextView>(R.id.tvMaxLinkStatus) ?: return
        val btn = view.findViewById<Button>(R.id.btnOpenMaxBot)
        if (status == null) {
            tvStatus.visibility = View.GONE
            btn?.setText(R.string.settings_max_bind)
            styleMaxBindButton(btn, MaxBindButtonStyle.DEFAULT)
            return
        }
        tvStatus.visibility = View.VISIBLE
        if (isMaxLinked(status)) {
            tvStatus.text = activity.getString(R.string.settings_max_linked)
            tvStatus.setTextColor(ThemeColors.statusOk(activity))
            tvStatus.setTypeface(tvStatus.typeface, android.graphics.Typeface.BOLD)
            btn?.setText(R.string.settings_max_open_chat)
            styleMaxBindButton(btn, MaxBindButtonStyle.LINKED)
        } else if (status.status == "stopped") {
            tvStatus.text = activity.getString(R.string.settings_max_stopped)
            tvStatus.setTextColor(ThemeColors.textMuted(activity))
            tvStatus.setTypeface(tvStatus.typeface, android.graphics.Typeface.NORMAL)
            btn?.setText(R.string.settings_max_rebind)
            styleMaxBindButton(btn, MaxBindButtonStyle.OTHER)
        } else {
            tvStatus.text = activity.getString(R.string.settings_max_not_linked)
            tvStatus.setTextColor(ThemeColors.textMuted(activity))
            tvStatus.setTypeface(tvStatus.typeface, android.graphics.Typeface.NORMAL)
            btn?.setText(R.string.settings_max_bind)
            styleMaxBindButton(btn, MaxBindButtonStyle.OTHER)
        }
    }

    /**
     * DEFAULT applies when no status is known, LINKED when the account is linked, and OTHER for
     * any known but unlinked status.
     */
    private enum class MaxBindButtonStyle { DEFAULT, LINKED, OTHER }

    /**
     * Every style forces bold text, both through the typeface and through fake bold on the paint.
     * Only the background tint and the text colour differ per style.
     */
    private fun styleMaxBindButton(btn: Button?, style: MaxBindButtonStyle) {
        if (btn == null) return
        btn.typeface = android.graphics.Typeface.DEFAULT_BOLD
        btn.paint.isFakeBoldText = true
        when (style) {
            MaxBindButtonStyle.LINKED -> {
                btn.backgroundTintList =
                    android.content.res.ColorStateList.valueOf(ThemeColors.statusOk(activity))
                btn.setTextColor(0xFFFFFFFF.toInt())
            }
            MaxBindButtonStyle.OTHER -> {
                btn.backgroundTintList = android.content.res.ColorStateList.valueOf(
                    androidx.core.graphics.ColorUtils.setAlphaComponent(
                        ThemeColors.accent(activity),
                        85,
                    ),
                )
                btn.setTextColor(ThemeColors.text(activity))
            }
            MaxBindButtonStyle.DEFAULT -> {
                btn.backgroundTintList =
                    android.content.res.ColorStateList.valueOf(ThemeColors.accent(activity))
                btn.setTextColor(ThemeColors.text(activity))
            }
        }
    }

    /** Opens the MAX chat when already linked; otherwise requests a link offer and opens its deep link. */
    internal suspend fun openOrBindMax(view: View) {
        // Used whenever the server supplies no usable URL or the request fails, so a tap always
        // opens something.
        val fallbackUrl = "https://max.ru/example_bot"
        // The network call runs on the caller's dispatcher; only the view updates and the activity
        // launch move to the main thread.
        val status = fetchMaxLinkStatus()
        if (isMaxLinked(status)) {
            // A blank bot_url counts as missing, the same as null.
            val url = status?.bot_url?.takeIf { it.isNotBlank() } ?: fallbackUrl
            withContext(Dispatchers.Main) {
                applyMaxLinkStatusUi(view, status)
                openMaxDeepLink(url)
            }
            return
        }
        // Reached when the account is not linked or the status call failed. The offer response
        // uses the same type as the status response.
        val offer = fetchMaxLinkOffer()
        val link = offer?.deep_link?.takeIf { it.isNotBlank() } ?: fallbackUrl
        withContext(Dispatchers.Main) {
            // If the offer request failed, the earlier status is shown instead; if both are null,
            // the status label is hidden.
            applyMaxLinkStatusUi(view, offer ?: status)
            openMaxDeepLink(link)
        }
    }

    /**
     * Returns null without a network call when no bearer token is stored, and null on any
     * exception, so callers cannot tell an offline failure from being logged out.
     */
    private suspend fun fetchMaxLinkOffer(): MaxLinkStatusResponse? {
        val token = TokenManager.getBearerToken() ?: return null
        return try {
            ApiClient.service.createMaxLinkOffer(token)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Same contract as fetchMaxLinkOffer: null for no token or any exception, and the caller
     * treats null as not linked.
     */
    private suspend fun fetchMaxLinkStatus(): com.example.relebot.api.MaxLinkStatusResponse? {
        val token = TokenManager.getBearerToken() ?: return null
        return try {
            ApiClient.service.getMaxLinkStatus(token)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns true without a request when MAX is not wanted or the account is already linked.
     * Otherwise it asks the user and always returns false, so the caller stops this save; a
     * positive answer first runs openOrBindMax, and the user saves again after linking.
     */
    internal suspend fun ensureMaxLinkedBeforeSave(view: View, wantMax: Boolean): Boolean {
        if (!wantMax) return true
        val status = fetchMaxLinkStatus()
        // The status label is refreshed before deciding, so the dialog reflects the server answer
        // even when the save goes ahead.
        withContext(Dispatchers.Main) { applyMaxLinkStatusUi(view, status) }
        if (isMaxLinked(status)) return true
        // Ask whether to link MAX now; a positive answer starts the binding flow.
        val bindNow = withContext(Dispatchers.Main) {
            // Suspends until a button is pressed or the prompt is cancelled. The isActive checks
            // keep a cancelled coroutine or a second callback from resuming the continuation
            // twice.
            suspendCancellableCoroutine<Boolean> { cont ->
                AlertDialog.Builder(activity)
                    .setMessage(R.string.settings_max_not_linked)
                    .setPositiveButton(R.string.settings_max_bind) { _, _ ->
                        if (cont.isActive) cont.resume(true)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        if (cont.isActive) cont.resume(false)
                    }
                    .setOnCancelListener {
                        if (cont.isActive) cont.resume(false)
                    }
                    .show()
            }
        }
        // The binding flow runs inside this call, so the caller waits for the link request and the
        // deep-link launch before getting false.
        if (bindNow) {
            openOrBindMax(view)
        }
        return false
    }

    /**
     * True only while the tracked dialog is on screen and was opened for a device that matches.
     */
    fun isShowingFor(device: Device): Boolean =
        activeDialog?.isShowing == true && activeDevice?.matches(device) == true

    /**
     * Closing this way still runs the dismiss listener, so the tracking fields are cleared and any
     * pending dismiss callback fires.
     */
    fun dismissIfShowing(device: Device) {
        if (isShowingFor(device)) {
            activeDialog?.dismiss()
        }
    }

    /**
     * An existing dialog for the device is left alone. Otherwise a new dialog opens on a
     * placeholder bundle with inputs disabled until showOrUpdate delivers real data.
     */
    fun showLoading(device: Device) {
        if (isShowingFor(device)) return
        show(device, placeholderBundle(device.name), true)
    }

    /**
     * Picks one of three paths: finish a loading dialog in place, refresh a loaded dialog for the
     * same device, or open a new dialog.
     */
    fun showOrUpdate(device: Device, bundle: DeviceSettingsBundle) {
        lastDevice = device
        val view = activeView
        // The plain view tag equals LOADING_TAG only between a loading show() and the first real
        // bundle.
        if (isShowingFor(device) && view != null && view.tag == LOADING_TAG) {
            completeInitialLoad(view, device, bundle)
            return
        }
        // A fresh DialogState resets the editing mode to bundle.activeMode, and applyBundleToView
        // rewrites every field, so unsaved edits in the open form are overwritten.
        if (isShowingFor(device) && view != null) {
            val state = DialogState(bundle, bundle.activeMode)
            bindDialogState(view, state)
            applyBundleToView(view, state)
            view.findViewById<TextView>(R.id.tvDeviceFwVersion).text =
                "Версия ПО в устройстве - ${bundle.verPo?.takeIf { it.isNotBlank() } ?: "-"}"
            setInitialLoadProgress(view, false)
            view.findViewById<View>(R.id.pbSaveSettings).visibility = View.GONE
            return
        }
        // Also reached when a different device's dialog is showing; that dialog stays open beneath
        // the new one.
        show(device, bundle)
    }

    /**
     * Turns a loading dialog into a live form. The order matters: clear the loading marker, bind
     * and apply the bundle, hide the progress bars, re-enable the inputs, then re-apply per-field
     * availability.
     */
    private fun completeInitialLoad(view: View, device: Device, bundle: DeviceSettingsBundle) {
        // Clears only the plain tag, which held LOADING_TAG; the DialogState lives under a keyed
        // tag and is untouched. This also lets the save button work again.
        view.setTag(null)
        val state = DialogState(bundle, bundle.activeMode)
        bindDialogState(view, state)
        applyBundleToView(view, state)
        bundle.rawDeviceResponse?.let { raw ->
            host.logReceived(device.name, device.ip, raw)
        }
        view.findViewById<TextView>(R.id.tvDeviceFwVersion).text =
            "Версия ПО в устройстве - ${bundle.verPo?.takeIf { it.isNotBlank() } ?: "-"}"
        setInitialLoadProgress(view, false)
        view.findViewById<View>(R.id.pbSaveSettings).visibility = View.GONE
        // setFormInteractive enables every input, so applyFieldAvailability must come after it to
        // disable again the fields the device does not support.
        setFormInteractive(view, true)
        applyFieldAvailability(view, state)
        view.findViewById<View>(R.id.rowMaxUserId)?.visibility = View.VISIBLE
        val d = bundle.device
        // Channel names reach the host's Device only when the device reported at least one. Lists
        // are normalised to 5 and 3 entries, the same sizes bindChannelLabelFields uses.
        if (d.rozNames.isNotEmpty() || d.contactNames.isNotEmpty()) {
            host.applyDeviceUpdate(
                device,
                device.copy(
                    rozNames = ChannelLabels.normalizeList(d.rozNames, 5),
                    contactNames = ChannelLabels.normalizeList(
                        d.contactNames,
                        3,
                    ),
                ),
            )
        }
    }

    /**
     * Replaces any callback set earlier that has not run yet; null clears it.
     */
    fun setNextDismissCallback(callback: (() -> Unit)?) {
        nextDismissCallback = callback
    }

    /**
     * Installs the dismiss listener before recording the dialog as active, and callers bind before
     * show() so the tracking is in place from the first frame.
     */
    private fun bindActiveDialog(dialog: AlertDialog, device: Device, view: View) {
        dialog.setOnDismissListener {
            if (activeDialog === dialog) {
                activeDialog = null
                activeView = null
                activeDevice = null
            }
            // Read and cleared before invoking, so the callback may set a new one for a later
            // dismiss without it being cleared right away.
            val callback = nextDismissCallback
            nextDismissCallback = null
            callback?.invoke()
        }
        activeDialog = dialog
        activeView = view
        activeDevice = device
    }

    /**
     * Recursively enables or disables form inputs. The back button and the two progress bars are
     * skipped so the user can still leave during loading. Unlike setEnabledState it changes
     * neither alpha nor clickability, and views other than the listed types are only descended
     * into when they are groups.
     */
    private fun setFormInteractive(root: View, interactive: Boolean) {
        if (root.id == R.id.btnSettingsBack ||
            root.id == R.id.pbSettingsLoad ||
            root.id == R.id.pbSaveSettings
        ) {
            return
        }
        when (root) {
            is EditText, is CheckBox, is RadioButton, is Button -> {
                root.isEnabled = interactive
            }
            is RadioGroup -> {
                root.isEnabled = interactive
                for (i in 0 until root.childCount) {
                    setFormInteractive(root.getChildAt(i), interactive)
                }
            }
            is ViewGroup -> {
                for (i in 0 until root.childCount) {
                    setFormInteractive(root.getChildAt(i), interactive)
                }
            }
        }
    }

    /**
     * The bar is always indeterminate; only its visibility changes.
     */
    private fun setInitialLoadProgress(view: View, loading: Boolean) {
        val bar = view.findViewById<LinearProgressIndicator>(R.id.pbSettingsLoad)
        bar.isIndeterminate = true
        bar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Used when a dialog opens in the loading state, so no values from the layout or an earlier
     * bind show through. It also resets the notices and row visibility to their neutral state.
     */
    private fun clearFormFields(view: View) {
        listOf(
            R.id.etName,
            R.id.etPort,
            R.id.etSsid,
            R.id.etPass,
            R.id.etIp,
            R.id.etIpDns,
            R.id.etMaxUserId,
            R.id.etGsmApn,
            R.id.etTempEdit,
            R.id.etRozCount,
            R.id.etMoveTimer,
        ).forEach { view.findViewById<EditText>(it)?.setText("") }
        listOf(
            R.id.cbGsmUse,
            R.id.cbTempUse,
            R.id.cbVlagaUse,
            R.id.cbSvetUse,
            R.id.cbMoveUse,
            R.id.cbIrUse,
            R.id.cbMqttUse,
            R.id.cbMaxUse,
            R.id.cbMessageSend,
        ).forEach { view.findViewById<CheckBox>(it)?.isChecked = false }
        view.findViewById<TextView>(R.id.tvMaxUserIdNotOnDevice)?.visibility = View.GONE
        view.findViewById<TextView>(R.id.tvOwnerWarning)?.visibility = View.GONE
        view.findViewById<View>(R.id.rowName)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.rowSsid)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.rowMaxUserId)?.visibility = View.VISIBLE
    }

    /**
     * Placeholder profile with every value null. Only hasTimeDdvigKey and hasDdvigUseKey are true,
     * so applyFieldAvailability leaves the move checkbox and the move timer enabled, while the MAX
     * user id row and the keyed checkboxes come out disabled.
     */
    private fun emptySettings(name: String = "") = DeviceSettings(
        name = name,
        port = null,
        hwTemp = null,
        hwVlaga = null,
        hwIr = null,
        hwSvet = null,
        hwDdvig = null,
        timeDdvig = null,
        hasTimeDdvigKey = true,
        tempEdit = null,
        tempUse = null,
        vlagaUse = null,
        ddvigUse = null,
        hasDdvigUseKey = true,
        mqttUse = null,
        hasMaxUserIdKey = false,
        irUse = null,
        verPo = null,
        gsmUse = null,
        gsmApn = null,
        messageSend = null,
        maxUse = null,
        svetUse = null,
        rozCount = null,
        rozNames = emptyList(),
        contactNames = emptyList(),
        ssid = null,
        pass = null,
        ip = null,
        ipDns = null,
        ipLive = null,
        ipDnsLive = null,
        hasIpDnsKey = false,
        maxUserId = null,
        hasMaxUseKey = false,
        hasMessageSendKey = false,
        ddvigValue = null,
        hasDdvigValueKey = false,
        rawRequest = null,
        rawResponse = null,
    )

    /**
     * The same placeholder object fills all three constructor slots, so every profile the form
     * reads during loading is empty.
     */
    private fun placeholderBundle(deviceName: String): DeviceSettingsBundle {
        val placeholder = emptySettings(deviceName)
        return DeviceSettingsBundle(placeholder, placeholder, placeholder)
    }

    /**
     * Always inflates a new view and dialog. Listeners close over this view and device, so later
     * bundles must go through showOrUpdate to reach the same form.
     */
    fun show(device: Device, bundle: DeviceSettingsBundle, isInitialLoading: Boolean = false) {
        lastDevice = device
        val view = activity.layoutInflater.inflate(R.layout.dialog_device_settings, null)
        // The save click handler and showOrUpdate check this plain tag by identity to tell a
        // loading dialog from a loaded one.
        view.tag = if (isInitialLoading) LOADING_TAG else null
        val btnBack = view.findViewById<Button>(R.id.btnSettingsBack)
        val state = DialogState(bundle, bundle.activeMode)
        bindDialogState(view, state)
        val title = view.findViewById<TextView>(R.id.tvSettingsTitle)
        title.text = "Настройки ${device.name}"
        view.findViewById<View>(R.id.rowMaxUserId)?.visibility = View.VISIBLE
        val pb = view.findViewById<LinearProgressIndicator>(R.id.pbSaveSettings)
        pb.visibility = View.GONE
        // Setup order matters: the mode toggle listener must exist before applyBundleToView checks
        // a radio button, and the owner warning reads the DialogState bound just above.
        setupNetworkFieldFilters(view)
        setupWifiModeToggle(view)
        setupMaxOwnerWarning(view, state)
        if (isInitialLoading) {
            // Loading shows a blank form in client-mode labels with a dash for the firmware
            // version and the load bar running.
            clearFormFields(view)
            applyWifiModeLabels(view, false)
            view.findViewById<TextView>(R.id.tvDeviceFwVersion).text =
                "Версия ПО в устройстве - -"
            setInitialLoadProgress(view, true)
        } else {
            applyBundleToView(view, state)
            bundle.rawDeviceResponse?.let { raw ->
                host.logReceived(device.name, device.ip, raw)
            }
            view.findViewById<TextView>(R.id.tvDeviceFwVersion).text =
                "Версия ПО в устройстве - ${
                    bundle.verPo?.takeIf { it.isNotBlank() } ?: "-"
                }"
            setInitialLoadProgress(view, false)
        }

        // Falls back to a dash when package info cannot be read or versionName is null.
        val appVersion = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "-"
        } catch (_: Exception) {
            "-"
        }
        view.findViewById<TextView>(R.id.tvAppFwVersion).text =
            "Версия ПО приложения - $appVersion"

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .create()
        DialogWindowHelper.applyTransparentWindow(dialog)

        // Cancels any command wait still pending on the host before closing, so a late reply does
        // not act on a closed dialog.
        btnBack.setOnClickListener {
            host.cancelInFlightCommandWait()
            dialog.dismiss()
        }
        // Reacts only on ACTION_UP so one press closes once; returning true consumes the key, and
        // false lets other keys through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                host.cancelInFlightCommandWait()
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        view.findViewById<Button>(R.id.btnCheckFirmwareUpdates).setOnClickListener {
            // Passes the version from the current draft bundle; null when it is blank or missing.
            val pendingVersion = dialogState(view)?.bundle?.verPo?.takeIf { it.isNotBlank() }
            host.requestOtaCheckUpdates(device, pendingVersion)
        }
        // A second small dialog offers two update routes; each option closes the chooser before
        // handing off to the host.
        view.findViewById<Button>(R.id.btnUpdateFirmware).setOnClickListener {
            val choiceView =
                activity.layoutInflater.inflate(R.layout.dialog_update_firmware_choice, null)
            val choiceDialog = AlertDialog.Builder(activity)
                .setView(choiceView)
                .create()
            choiceView.findViewById<View>(R.id.optionBinFile).setOnClickListener {
                choiceDialog.dismiss()
                host.requestOtaFirmwareUpdate(device)
            }
            choiceView.findViewById<View>(R.id.optionBrowser).setOnClickListener {
                choiceDialog.dismiss()
                host.requestOtaOpenBrowser(device)
            }
            choiceDialog.show()
        }
        // The four IR buttons share one host entry point: the two socket buttons pass a socket
        // number with no action, and On and Off pass an action with no socket.
        view.findViewById<Button>(R.id.btnIrSocket1).setOnClickListener {
            host.showIrRemoteSetupDialog(device, socket = 1, action = null)
        }
        view.findViewById<Button>(R.id.btnIrSocket2).setOnClickListener {
            host.showIrRemoteSetupDialog(device, socket = 2, action = null)
        }
        view.findViewById<Button>(R.id.btnIrOn).setOnClickListener {
            host.showIrRemoteSetupDialog(device, socket = null, action = true)
        }
        view.findViewById<Button>(R.id.btnIrOff).setOnClickListener {
            host.showIrRemoteSetupDialog(device, socket = null, action = false)
        }
        // Graphs and utilities close this dialog first, so the dismiss listener and any pending
        // dismiss callback run before the next screen opens.
        view.findViewById<Button>(R.id.btnGraphs).setOnClickListener {
            dialog.dismiss()
            host.showGraphsDialog(device)
        }
        view.findViewById<Button>(R.id.btnUtilities).setOnClickListener {
            dialog.dismiss()
            host.showUtilitiesDialog(device)
        }
        view.findViewById<Button>(R.id.btnOpenMaxBot)?.setOnClickListener {
            host.hostLifecycleScope.launch {
                openOrBindMax(view)
            }
        }
        // Every new dialog fetches the MAX link status once in the background and updates the
        // label when the answer arrives.
        host.hostLifecycleScope.launch {
            val status = fetchMaxLinkStatus()
            withContext(Dispatchers.Main) { applyMaxLinkStatusUi(view, status) }
        }
        // The time zone row opens a picker; the chosen offset is applied through applyTzPicked.
        view.findViewById<View>(R.id.rowTz)?.setOnClickListener {
            showTzPickerDialog(view, device)
        }
        view.findViewById<Button>(R.id.btnSaveSettings).setOnClickListener {
            // Save taps during the initial load are ignored.
            if (view.tag == LOADING_TAG) return@setOnClickListener
            host.hostLifecycleScope.launch {
                // The runner receives this controller, the view and the device, and drives the
                // save using the draft bound to the view.
                SaveSettingsRunner(pb, this@DeviceSettingsDialogController, view, device).run()
            }
        }

        // Field availability is applied before the loading check, so during loading the whole form
        // ends up disabled regardless of the placeholder flags.
        applyFieldAvailability(view, state)
        if (isInitialLoading) {
            setFormInteractive(view, false)
        }

        // Tracking is recorded before show() so isShowingFor and showOrUpdate see this dialog at
        // once.
        bindActiveDialog(dialog, device, view)
        dialog.show()
        DialogWindowHelper.applyTransparentWindow(dialog)
        // Posted to run after the first layout pass, so the MAX user id row ends up visible even
        // if earlier binding steps changed it.
        view.findViewById<View>(R.id.rowMaxUserId)?.post {
            view.findViewById<View>(R.id.rowMaxUserId)?.visibility = View.VISIBLE
        }
    }

    /**
     * Throws IllegalStateException when no DialogState is bound; the owner warning and its text
     * watcher rely on this after show() has bound one.
     */
    internal fun requireDialogState(view: View): DialogState =
        dialogState(view) ?: error("Состояние диалога настроек не инициализировано")

    /**
     * Replaces any filters set in the layout with a single length cap per field; the limits are
     * counted in characters.
     */
    private fun setupNetworkFieldFilters(view: View) {
        view.findViewById<EditText>(R.id.etName).filters =
            arrayOf(InputFilter.LengthFilter(MAX_NAME_LENGTH))
        view.findViewById<EditText>(R.id.etPort).filters =
            arrayOf(InputFilter.LengthFilter(MAX_PORT_LENGTH))
        view.findViewById<EditText>(R.id.etSsid).filters =
            arrayOf(InputFilter.LengthFilter(MAX_SSID_LENGTH))
        view.findViewById<EditText>(R.id.etPass).filters =
            arrayOf(InputFilter.LengthFilter(MAX_PASSWORD_LENGTH))
        view.findViewById<EditText>(R.id.etMaxUserId).filters =
            arrayOf(InputFilter.LengthFilter(MAX_USER_ID_LENGTH))
        view.findViewById<EditText>(R.id.etGsmApn).filters =
            arrayOf(InputFilter.LengthFilter(MAX_GSM_APN_LENGTH))
    }

    /**
     * On a user toggle, the fields for the old mode are flushed into the bundle first and the new
     * mode's profile is loaded afterwards, so each mode keeps its own draft. For example, an SSID
     * typed in client mode is stored in bundle.client before the AP profile fills the fields.
     */
    private fun setupWifiModeToggle(view: View) {
        val rg = view.findViewById<RadioGroup>(R.id.rgWifiMode)
        rg.setOnCheckedChangeListener { _, checkedId ->
            val state = dialogState(view) ?: return@setOnCheckedChangeListener
            // Set only while applyBundleToView checks a button itself; without it that call would
            // flush the half-filled fields into the draft.
            if (state.suppressToggleEvents) return@setOnCheckedChangeListener
            val flushed = flushNetworkDraft(view, state)
            // Any checked id other than the AP button counts as client mode.
            val newMode = if (checkedId == R.id.btnModeAp) WifiMode.AP else WifiMode.CLIENT
            var next = flushed.copy(editingMode = newMode)
            bindDialogState(view, next)
            val profile = next.bundle.networkProfileForUi(newMode)
            applyNetworkFields(
                view,
                profile,
                liveIpFallback = resolveLiveIp(profile, activeDevice, newMode),
                liveDnsFallback = resolveLiveDns(profile),
            )
            applyWifiModeLabels(view, newMode.isAp())
            applyFieldAvailability(view, next)
        }
    }

    /**
     * Shows a warning when the effective MAX user id, typed or suggested, differs from the
     * logged-in username, ignoring case. For example, username "User1" with id "user1" stays
     * hidden, and id "other" shows it. An empty field never warns, because the suggestion is the
     * username itself.
     */
    private fun setupMaxOwnerWarning(view: View, state: DialogState) {
        val maxUserEt = view.findViewById<EditText>(R.id.etMaxUserId)
        val warning = view.findViewById<TextView>(R.id.tvOwnerWarning)

        fun updateWarning() {
            // The state is read again on every call, so the check follows mode switches and draft
            // rebinds.
            val enteredId = resolveMaxUserIdForSave(view, requireDialogState(view).bundle.networkProfileForUi(requireDialogState(view).editingMode))
            val loggedInUser = TokenManager.getUsername()?.trim().orEmpty()
            if (loggedInUser.isNotBlank() && enteredId.isNotBlank() && !enteredId.equals(loggedInUser, ignoreCase = true)) {
                warning.text = "⚠ Устройство не принадлежит пользователю $loggedInUser"
                warning.visibility = View.VISIBLE
            } else {
                warning.visibility = View.GONE
            }
        }

        updateWarning()
        maxUserEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Runs after each edit: it updates the suggestion hint first, then the owner
                // warning.
                val profile = requireDialogState(view).bundle.networkProfileForUi(requireDialogState(view).editingMode)
                refreshMaxUserIdSuggestionUi(view, profile)
                updateWarning()
            }
        })
    }

    /**
     * Fills the whole form from the draft: network fields for the editing mode, function fields
     * from bundle.device, the mode labels and field availability. It then checks the matching
     * radio button with toggle events suppressed.
     */
    private fun applyBundleToView(view: View, state: DialogState) {
        val profile = state.bundle.networkProfileForUi(state.editingMode)
        applyNetworkFields(
            view,
            profile,
            liveIpFallback = resolveLiveIp(profile, lastDevice, state.editingMode),
            liveDnsFallback = resolveLiveDns(profile),
        )
        applyFunctionsFields(view, state.bundle.device)
        applyWifiModeLabels(view, state.editingMode.isAp())
        applyFieldAvailability(view, state)
        val rg = view.findViewById<RadioGroup>(R.id.rgWifiMode)
        // The flag lives on this state object, and the toggle listener reads the state bound to
        // the view, so it is bound at the start (by callers) and again at the end.
        state.suppressToggleEvents = true
        rg.check(
            if (state.editingMode == WifiMode.AP) R.id.btnModeAp else R.id.btnModeClient,
        )
        state.suppressToggleEvents = false
        bindDialogState(view, state)
    }

    /** Persists network fields from UI into [DialogState.bundle] for the current [DialogState.editingMode]. */
    internal fun flushNetworkDraft(view: View, state: DialogState): DialogState {
        // Uses networkProfile, not networkProfileForUi, as the base so settings the form does not
        // show carry over unchanged through copy.
        val base = state.bundle.networkProfile(state.editingMode)
        val updated = readNetworkProfileFromView(view, base)
        val newBundle = when (state.editingMode) {
            WifiMode.CLIENT -> state.bundle.copy(client = updated)
            WifiMode.AP -> state.bundle.copy(ap = updated)
        }
        val next = state.copy(bundle = newBundle)
        bindDialogState(view, next)
        return next
    }

    private fun readNetworkProfileFromView(view: View, base: DeviceSettings): DeviceSettings {
        val ipEt = view.findViewById<EditText>(R.id.etIp)
        val ipDnsEt = view.findViewById<EditText>(R.id.etIpDns)
        val ipRaw = ipEt.text.toString().trim()
        val ipDnsRaw = ipDnsEt.text.toString().trim()
        val ipChanged = !isUnchangedLiveField(ipEt, ipRaw)
        val ipDnsChanged = !isUnchangedLiveField(ipDnsEt, ipDnsRaw)
        val ip = if (ipChanged) ipRaw.ifEmpty { null } else null
        val ipDns = if (ipDnsChanged) ipDnsRaw.ifEmpty { null } else null
        val port = view.findViewById<EditText>(R.id.etPort).text.toString().toIntOrNull()
        return base.copy(
            name = view.findViewById<EditText>(R.id.etName).text.toString(),
            port = port,
            ssid = view.findViewById<EditText>(R.id.etSsid).text.toString(),
            pass = view.findViewById<EditText>(R.id.etPass).text.toString(),
            ip = ip,
            ipDns = ipDns,
            maxUserId = resolveMaxUserIdForSave(view, base).ifEmpty { null },
        )
    }

    /**
     * Returns false unless the field still carries a live tag, so stored or cleared fields always
     * count as changed. The comparison goes through WwPatchUtils.normIp on both sides.
     */
    private fun isUnchangedLiveField(et: EditText, current: String): Boolean {
        val tag = et.tag as? String ?: return false
        if (!tag.startsWith(LIVE_TAG_PREFIX)) return false
        val embedded = tag.removePrefix(LIVE_TAG_PREFIX)
        return WwPatchUtils.normIp(current) == WwPatchUtils.normIp(embedded)
    }

    /**
     * Takes the raw form values for the patch. Unlike readNetworkProfileFromView, IP, DNS and the
     * MAX id stay as possibly empty strings and live values are not filtered. Numeric fields
     * become null when they do not parse, and channel names come from the current label field
     * lists, trimmed.
     */
    internal fun readFormValues(
        view: View,
        network: DeviceSettings,
        functions: DeviceSettings,
    ): DeviceSettingsWwPatch.FormValues =
        DeviceSettingsWwPatch.FormValues(
            name = view.findViewById<EditText>(R.id.etName).text.toString(),
            port = view.findViewById<EditText>(R.id.etPort).text.toString().toIntOrNull(),
            ssid = view.findViewById<EditText>(R.id.etSsid).text.toString(),
            pass = view.findViewById<EditText>(R.id.etPass).text.toString(),
            ip = view.findViewById<EditText>(R.id.etIp).text.toString().trim(),
            ipDns = view.findViewById<EditText>(R.id.etIpDns).text.toString().trim(),
            maxUserId = resolveMaxUserIdForSave(view, network),
            mqttUse = view.findViewById<CheckBox>(R.id.cbMqttUse).isChecked,
            gsmUse = view.findViewById<CheckBox>(R.id.cbGsmUse).isChecked,
            gsmApn = view.findViewById<EditText>(R.id.etGsmApn).text.toString(),
            messageSend = view.findViewById<CheckBox>(R.id.cbMessageSend).isChecked,
            ddvigUse = view.findViewById<CheckBox>(R.id.cbMoveUse).isChecked,
            timeDdvig = view.findViewById<EditText>(R.id.etMoveTimer).text.toString().toIntOrNull(),
            svetUse = view.findViewById<CheckBox>(R.id.cbSvetUse).isChecked,
            maxUse = view.findViewById<CheckBox>(R.id.cbMaxUse).isChecked,
            tempEdit = view.findViewById<EditText>(R.id.etTempEdit).text.toString().toIntOrNull(),
            tempUse = view.findViewById<CheckBox>(R.id.cbTempUse).isChecked,
            vlagaUse = view.findViewById<CheckBox>(R.id.cbVlagaUse).isChecked,
            irUse = view.findViewById<CheckBox>(R.id.cbIrUse).isChecked,
            rozCount = view.findViewById<EditText>(R.id.etRozCount).text.toString().toIntOrNull(),
            rozNames = rozNameEds.map { it.text.toString().trim() },
            contactNames = contactNameEds.map { it.text.toString().trim() },
        )

    /**
     * Rebuilds the channel label rows from scratch each time, clearing the container and both
     * lists first, so repeated binds never duplicate fields.
     */
    private fun bindChannelLabelFields(view: View, settings: DeviceSettings) {
        val container = view.findViewById<LinearLayout>(R.id.containerChannelLabels) ?: return
        container.removeAllViews()
        rozNameEds.clear()
        contactNameEds.clear()

        val density = activity.resources.displayMetrics.density
        // Four density-independent pixels converted to pixels; at density 2.0 this is 8.
        val pad = (4 * density).toInt()

        // Each row is a label taking the remaining width next to a fixed 140dp field. The field's
        // hint repeats the label, and its input is capped by a UTF-8 byte-length filter.
        fun makeRow(hint: String, value: String): Pair<LinearLayout, EditText> {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, pad, 0, pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
            val labelTv = TextView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                text = hint
                textSize = 14f
            }
            val et = EditText(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (140 * density).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setText(value)
                this.hint = hint
                inputType = InputType.TYPE_CLASS_TEXT
                filters = arrayOf(ChannelLabels.utf8ByteLengthFilter())
                setBackgroundResource(R.drawable.field_border_dark)
                setPadding(pad * 2, pad, pad * 2, pad)
            }
            row.addView(labelTv)
            row.addView(et)
            return Pair(row, et)
        }

        // A missing count means 5, and the count is clamped to 1..5. For example, 8 shows five
        // rows and 0 shows one.
        val rozCount = (settings.rozCount ?: 5).coerceIn(1, 5)
        val roz = ChannelLabels.normalizeList(settings.rozNames, 5)
        for (i in 0 until rozCount) {
            val (row, et) = makeRow(ChannelLabels.roz(null, i), roz[i])
            rozNameEds.add(et)
            container.addView(row)
        }
        val contacts = ChannelLabels.normalizeList(
            settings.contactNames,
            3,
        )
        // Always three contact rows, whatever the device reports.
        for (i in 0 until 3) {
            val (row, et) = makeRow(ChannelLabels.contact(null, i), contacts[i])
            contactNameEds.add(et)
            container.addView(row)
        }
    }

    /**
     * A null offset shows the "unset" string instead of a formatted value.
     */
    internal fun updateTzValue(view: View, tzMinutes: Int?) {
        val tv = view.findViewById<TextView>(R.id.tvTzValue) ?: return
        tv.text = if (tzMinutes != null) {
            formatTzMinutes(tzMinutes)
        } else {
            view.context.getString(R.string.settings_tz_unset)
        }
    }

    /**
     * Signed offset in minutes to a UTC label, using a Unicode minus sign for negatives. For
     * example, -330 gives 5 h 30 min, "UTC−05:30", and 345 gives "UTC+05:45".
     */
    internal fun formatTzMinutes(minutes: Int): String {
        val sign = if (minutes < 0) "\u2212" else "+"
        val abs = kotlin.math.abs(minutes)
        val h = abs / 60
        val m = abs % 60
        return String.format("UTC%s%02d:%02d", sign, h, m)
    }

    /**
     * Offers offsets from -720 to 840 minutes in 15-minute steps, 105 entries; the picker value is
     * an index into that list.
     */
    private fun showTzPickerDialog(view: View, device: Device) {
        val state = dialogState(view) ?: return
        val currentTz = state.bundle.device.tz
        val timezones = (-720..840 step 15).toList()
        val options = timezones.map { formatTzMinutes(it) }.toTypedArray()
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_tz_picker, null)
        val npTz = dialogView.findViewById<NumberPicker>(R.id.npTz)
        npTz.minValue = 0
        npTz.maxValue = timezones.size - 1
        npTz.displayedValues = options
        npTz.wrapSelectorWheel = false
        // The phone's current offset including daylight saving, converted from milliseconds to
        // minutes.
        val deviceTzMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        // The device's own tz wins; the phone offset is used only when the device reports none.
        val effectiveTz = currentTz ?: deviceTzMinutes
        val effectiveIndex = timezones.indexOf(effectiveTz)
        // An offset missing from the list, off the 15-minute grid or out of range, selects the
        // entry for 180 minutes instead; coerceAtLeast keeps the index at 0 or above.
        npTz.value = (if (effectiveIndex < 0) timezones.indexOf(180).coerceAtLeast(0) else effectiveIndex)

        AlertDialog.Builder(activity)
            .setTitle(R.string.settings_label_timezone)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                val minutes = timezones[npTz.value]
                dialog.dismiss()
                applyTz(device, view, minutes)
            }
            .setNeutralButton(R.string.settings_tz_phone) { dialog, _ ->
                dialog.dismiss()
                applyTz(device, view, deviceTzMinutes)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Runs on the host lifecycle scope, so the request stops with the host rather than with this
     * dialog.
     */
    private fun applyTz(device: Device, view: View, minutes: Int) {
        host.hostLifecycleScope.launch {
            applyTzPicked(this@DeviceSettingsDialogController, device, minutes, view)
        }
    }

    /**
     * 1 and 0 map to two fixed labels; anything else, including null, shows a dash.
     */
    private fun hwFoundLabel(hw: Int?): String = when (hw) {
        1 -> "есть"
        0 -> "нет"
        else -> "—"
    }

    private fun applyHwFoundLabels(view: View, settings: DeviceSettings) {
        view.findViewById<TextView>(R.id.tvHwTemp)?.text = hwFoundLabel(settings.hwTemp)
        view.findViewById<TextView>(R.id.tvHwVlaga)?.text = hwFoundLabel(settings.hwVlaga)
        view.findViewById<TextView>(R.id.tvHwSvet)?.text = hwFoundLabel(settings.hwSvet)
        view.findViewById<TextView>(R.id.tvHwDdvig)?.text = hwFoundLabel(settings.hwDdvig)
        view.findViewById<TextView>(R.id.tvHwIr)?.text = hwFoundLabel(settings.hwIr)
    }

    /** Неактивный чекбокс, если устройство сообщило об отсутствующем датчике. */
    private fun applyHwUseGates(view: View, settings: DeviceSettings) {
        // A null hw value leaves the checkbox exactly as it is. Any reported value other than 1
        // disables the box and unchecks it, so an absent sensor cannot stay enabled in the form.
        fun gate(id: Int, hw: Int?) {
            val cb = view.findViewById<CheckBox>(id) ?: return
            if (hw == null) return
            val available = hw == 1
            setEnabledState(cb, available)
            if (!available) cb.isChecked = false
        }
        gate(R.id.cbTempUse, settings.hwTemp)
        gate(R.id.cbVlagaUse, settings.hwVlaga)
        gate(R.id.cbSvetUse, settings.hwSvet)
        gate(R.id.cbMoveUse, settings.hwDdvig)
        gate(R.id.cbIrUse, settings.hwIr)
    }

    /**
     * Writes one network profile into the fields. IP and DNS go through the live-aware binding,
     * and the MAX user id field is bound from the same profile.
     */
    private fun applyNetworkFields(
        view: View,
        settings: DeviceSettings,
        liveIpFallback: String = "",
        liveDnsFallback: String = "",
    ) {
        view.findViewById<EditText>(R.id.etName).setText(settings.name)
        view.findViewById<EditText>(R.id.etPort).setText(settings.port?.toString() ?: "")
        view.findViewById<EditText>(R.id.etSsid).setText(settings.ssid ?: "")
        view.findViewById<EditText>(R.id.etPass).setText(settings.pass ?: "")
        bindLiveAwareIpEdit(
            view.findViewById(R.id.etIp),
            settings.ip,
            liveIpFallback,
        )
        bindLiveAwareIpEdit(
            view.findViewById(R.id.etIpDns),
            settings.ipDns,
            liveDnsFallback,
        )
        bindMaxUserIdField(view, settings)
    }

    /**
     * Shows the live IP/DNS in muted colour when nothing is stored; on focus the text turns normal,
     * and once the value differs from the live one it is treated as stored.
     */
    private fun bindLiveAwareIpEdit(et: EditText, storedRaw: String?, liveRaw: String) {
        val stored = if (storedRaw.isNullOrBlank() || storedRaw == "0.0.0.0") "" else storedRaw.trim()
        val live = if (liveRaw.isBlank() || liveRaw == "0.0.0.0") "" else liveRaw.trim()
        val textColor = ThemeColors.text(activity)
        val mutedColor = ThemeColors.textMuted(activity)

        // The tag records which case applies: TAG_STORED for a real value, the live prefix plus
        // the address for a muted live value, and null for an empty field.
        // readNetworkProfileFromView relies on this tag.
        when {
            stored.isNotEmpty() -> {
                et.setText(stored)
                et.setTextColor(textColor)
                et.tag = TAG_STORED
            }
            live.isNotEmpty() -> {
                et.setText(live)
                et.setTextColor(mutedColor)
                et.tag = LIVE_TAG_PREFIX + live
            }
            else -> {
                et.setText("")
                et.setTextColor(textColor)
                et.tag = null
            }
        }

        // Replaces any earlier focus listener on this field. It acts only while the field carries
        // a live tag.
        et.setOnFocusChangeListener { _, hasFocus ->
            val tag = et.tag as? String ?: return@setOnFocusChangeListener
            if (!tag.startsWith(LIVE_TAG_PREFIX)) return@setOnFocusChangeListener
            val liveIp = tag.removePrefix(LIVE_TAG_PREFIX)
            if (hasFocus) {
                et.setTextColor(textColor)
                return@setOnFocusChangeListener
            }
            val typed = et.text?.toString().orEmpty()
            // Leaving the field with the live value unchanged, after normIp, restores the muted
            // colour. Any other text, including an empty one, marks the field as stored.
            if (WwPatchUtils.normIp(typed) == WwPatchUtils.normIp(liveIp)) {
                et.setTextColor(mutedColor)
            } else {
                // Once marked stored, the field never returns to live for the rest of this bind.
                et.tag = TAG_STORED
                et.setTextColor(textColor)
            }
        }
    }

    /**
     * A checkbox is ticked only when its value is exactly 1; null and other values leave it clear.
     * Channel labels, hardware labels, sensor gates and the time zone are refreshed from the same
     * settings.
     */
    private fun applyFunctionsFields(view: View, settings: DeviceSettings) {
        view.findViewById<CheckBox>(R.id.cbGsmUse).isChecked = settings.gsmUse == 1
        view.findViewById<EditText>(R.id.etGsmApn).setText(settings.gsmApn ?: "")
        view.findViewById<CheckBox>(R.id.cbTempUse).isChecked = settings.tempUse == 1
        view.findViewById<EditText>(R.id.etTempEdit).setText(settings.tempEdit?.toString() ?: "")
        view.findViewById<CheckBox>(R.id.cbVlagaUse).isChecked = settings.vlagaUse == 1
        view.findViewById<CheckBox>(R.id.cbSvetUse).isChecked = settings.svetUse == 1
        view.findViewById<EditText>(R.id.etRozCount).setText(settings.rozCount?.toString() ?: "")
        view.findViewById<CheckBox>(R.id.cbMoveUse).isChecked = settings.ddvigUse == 1
        view.findViewById<EditText>(R.id.etMoveTimer).setText(settings.timeDdvig?.toString() ?: "")
        view.findViewById<CheckBox>(R.id.cbIrUse).isChecked = settings.irUse == 1
        view.findViewById<CheckBox>(R.id.cbMqttUse).isChecked = settings.mqttUse == 1
        view.findViewById<CheckBox>(R.id.cbMaxUse).isChecked = (settings.maxUse ?: 0) == 1
        view.findViewById<CheckBox>(R.id.cbMessageSend).isChecked = settings.messageSend == 1
        bindChannelLabelFields(view, settings)
        applyHwFoundLabels(view, settings)
        applyHwUseGates(view, settings)
        updateTzValue(view, settings.tz)
    }

    /**
     * AP mode hides the SSID row and relabels the password and address fields; client mode
     * restores them. The MAX user id row is forced visible in both modes.
     */
    private fun applyWifiModeLabels(view: View, isAp: Boolean) {
        val rowSsid = view.findViewById<LinearLayout>(R.id.rowSsid)
        val tvName = view.findViewById<TextView>(R.id.tvLabelName)
        val tvPass = view.findViewById<TextView>(R.id.tvLabelPass)
        val tvIp = view.findViewById<TextView>(R.id.tvLabelIp)
        val tvIpDns = view.findViewById<TextView>(R.id.tvLabelIpDns)
        tvName.text = "Имя\nустройства"
        if (isAp) {
            rowSsid.visibility = View.GONE
            tvPass.text = "Пароль 8\nзнаков"
            tvIp.text = "IP SSID"
            tvIpDns.text = "IP Getway"
        } else {
            rowSsid.visibility = View.VISIBLE
            tvPass.text = "Пароль Wi\u2011Fi"
            tvIp.text = "IP устройства"
            tvIpDns.text = "IP DNS"
        }
        view.findViewById<View>(R.id.rowMaxUserId)?.visibility = View.VISIBLE
    }

    /** Активность полей по last-good settings полученным с сервера (bundle.device). */
    private fun applyFieldAvailability(view: View, state: DialogState) {
        // Availability follows the draft profile for the editing mode and the device part of the
        // bundle. The checkboxes and the move timer are also reset to the device values here, so
        // any unsaved change to them reverts each time this runs, including on a mode toggle.
        val profile = state.bundle.networkProfileForUi(state.editingMode)
        val device = state.bundle.device

        // A blank name in the profile hides the name row entirely.
        view.findViewById<View>(R.id.rowName)?.visibility =
            if (profile.name.isNullOrBlank()) View.GONE else View.VISIBLE

        view.findViewById<View>(R.id.rowIpDns)?.let { row ->
            val available = profile.hasIpDnsKey
            setEnabledState(row, available)
        }
        view.findViewById<View>(R.id.rowMaxUserId)?.let { row ->
            setEnabledState(row, device.hasMaxUserIdKey)
        }
        view.findViewById<CheckBox>(R.id.cbMaxUse)?.let { cb ->
            cb.isChecked = (device.maxUse ?: 0) == 1
            setEnabledState(cb, device.hasMaxUseKey)
        }
        view.findViewById<CheckBox>(R.id.cbMessageSend)?.let { cb ->
            cb.isChecked = device.messageSend == 1
            setEnabledState(cb, device.hasMessageSendKey)
        }
        view.findViewById<CheckBox>(R.id.cbMoveUse)?.let { cb ->
            cb.isChecked = device.ddvigUse == 1
            // Enabled when the device reports the key and does not report the motion hardware as
            // 0; an unreported hw value does not block it.
            val ok = device.hasDdvigUseKey && (device.hwDdvig == null || device.hwDdvig != 0)
            setEnabledState(cb, ok)
        }
        view.findViewById<EditText>(R.id.etMoveTimer)?.let { et ->
            et.setText(device.timeDdvig?.toString() ?: "")
            setEnabledState(et, device.hasTimeDdvigKey)
        }
        view.findViewById<CheckBox>(R.id.cbIrUse)?.let { cb ->
            cb.isChecked = device.irUse == 1
            // Enabled when the key is reported or a value is present, and the IR hardware is not
            // reported as 0.
            val ok = (device.hasIrUseKey || device.irUse != null) &&
                (device.hwIr == null || device.hwIr != 0)
            setEnabledState(cb, ok)
        }
        applyHwFoundLabels(view, device)
        // The hardware gates run last, so a sensor reported missing overrides the enabling done
        // above.
        applyHwUseGates(view, device)

        // The IP row is shown only when there is a stored IP, a port or a live IP.
        val liveIp = resolveLiveIp(profile, activeDevice, state.editingMode)
        view.findViewById<View>(R.id.rowIp)?.let { row ->
            row.visibility =
                if (profile.ip.isNullOrBlank() && profile.port == null && liveIp.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
    }

    internal fun resolveLiveIp(
        settings: DeviceSettings,
        device: Device?,
        mode: WifiMode,
    ): String {
        if (mode != WifiMode.CLIENT) return ""
        val fromSettings = settings.ipLive?.trim().orEmpty()
        if (fromSettings.isNotEmpty() && fromSettings != "0.0.0.0") return fromSettings
        return liveClientIpUdpFallback(device, mode)
    }

    internal fun resolveLiveDns(settings: DeviceSettings) =
        settings.ipDnsLive?.trim().orEmpty().takeIf { it.isNotEmpty() && it != "0.0.0.0" }.orEmpty()

    /** In client mode, falls back to a dotted IPv4 from [Device.ip] when the settings carry no live IP. */
    private fun liveClientIpUdpFallback(device: Device?, mode: WifiMode): String {
        if (device == null || mode != WifiMode.CLIENT || device.isApi) return ""
        val raw = device.ip.trim()
        if (raw.isEmpty() || raw == "0.0.0.0") return ""
        if (raw.count { it == '.' } != 3) return ""
        return raw
    }

    /**
     * Unlike setFormInteractive, this also changes clickability and dims the view to 45 % opacity,
     * recursing into every child so whole rows look and act disabled.
     */
    private fun setEnabledState(root: View, enabled: Boolean) {
        root.isEnabled = enabled
        root.isClickable = enabled
        root.alpha = if (enabled) 1.0f else 0.45f
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                setEnabledState(root.getChildAt(i), enabled)
            }
        }
    }

    companion object {
        /**
         * A plain object compared by identity, so no other tag value can be mistaken for the
         * loading marker.
         */
        private val LOADING_TAG = Any()
        /**
         * Tag prefix marking a field that shows the live address; the text after it is that
         * address.
         */
        private const val LIVE_TAG_PREFIX = "live:"
        private const val TAG_STORED = "stored"
        /**
         * Length caps used by setupNetworkFieldFilters; five characters are enough for any port up
         * to 65535.
         */
        private const val MAX_NAME_LENGTH = 19
        private const val MAX_PORT_LENGTH = 5
        private const val MAX_SSID_LENGTH = 16
        private const val MAX_PASSWORD_LENGTH = 16
        private const val MAX_USER_ID_LENGTH = 15
        private const val MAX_GSM_APN_LENGTH = 8
    }
}
