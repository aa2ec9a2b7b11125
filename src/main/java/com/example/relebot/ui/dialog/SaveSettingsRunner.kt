/*
 * Saves the device settings dialog: it reads the form, builds a settings-WW patch against the
 * loaded bundle, and sends it only when something changed. run() wraps save() so the progress
 * indicator shows for the whole attempt. save() returns early on an out-of-range port, an empty
 * patch or a refused write, and shows each outcome through the top-level functions below on the
 * main thread. After a successful write it updates the device model and the list name, then hands
 * the name and SSID on.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.model.WifiMode
import com.example.relebot.domain.protocol.DeviceSettingsWwPatch
import com.example.relebot.service.CommandResult
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveSettingsRunner(
    private val indicator: LinearProgressIndicator,
    private val controller: DeviceSettingsDialogController,
    private val view: View,
    private val device: Device,
) {
    suspend fun run() {
        DialogSaveProgressHelper.showAndReveal(indicator)
        try {
            save()
        } finally {
            // Sits in finally, so the indicator is hidden after every early return and after any
            // exception from save().
            indicator.visibility = View.GONE
        }
    }

    private suspend fun save() {
        val state = controller.requireDialogState(view)
        // Runs before editingMode and the network profile are read from state, so those reads see
        // the flushed draft.
        controller.flushNetworkDraft(view, state)
        val mode = state.editingMode
        val profile = state.bundle.networkProfileForUi(mode)
        // Shadows the constructor's device with the bundle's model, which feeds readFormValues;
        // this.device is still used for logging, IP resolution and sending.
        val device = state.bundle.device
        val rawPort = view.findViewById<EditText>(R.id.etPort).text.toString().toIntOrNull()
        // A blank or non-numeric port gives null and passes; "70000" is logged as an error and
        // nothing is sent.
        if (rawPort != null && rawPort !in 1..65535) {
            controller.host.logError(this.device.name, this.device.ip, "Некорректный порт: $rawPort (должен быть 1-65535)")
            return
        }
        var vals = controller.readFormValues(view, profile, device)
        if (!controller.ensureMaxLinkedBeforeSave(view, vals.maxUse)) {
            // The form is read again after the prompt, and an empty check patch stops the save
            // here with its own toast.
            vals = controller.readFormValues(view, profile, device)
            val check = DeviceSettingsWwPatch.build(
                state.bundle,
                mode,
                vals,
                controller.resolveLiveIp(profile, this.device, mode),
                controller.resolveLiveDns(profile),
            )
            if (!check.hasChanges) {
                withContext(Dispatchers.Main) {
                    showNoChangesFirst(controller)
                }
                return
            }
        }
        var patch = DeviceSettingsWwPatch.build(
            state.bundle,
            mode,
            vals,
            controller.resolveLiveIp(profile, this.device, mode),
            controller.resolveLiveDns(profile),
        )
        // Both lists are normalized to 5 entries only for the log line below, so form and base can
        // be compared side by side.
        val formRn = com.example.relebot.domain.model.ChannelLabels.normalizeList(vals.rozNames, 5)
        val baseRn = com.example.relebot.domain.model.ChannelLabels.normalizeList(state.bundle.device.rozNames, 5)
        // Keys are sorted so the logged key list has a fixed order.
        val cfgDKeys = patch.deviceBody.keys().asSequence().toList().sorted()
        controller.host.addLogMessage(
            "WW labels form.rn=$formRn base.rn=$baseRn changes.rn=${patch.rozNameChanges} " +
                "changes.cn=${patch.contactNameChanges} cfg_d.keys=$cfgDKeys",
        )
        if (patch.deviceBody.length() > 0) {
            controller.host.addLogMessage("WW cfg_d body=${patch.deviceBody}")
        }
        if (!patch.hasChanges) {
            withContext(Dispatchers.Main) {
                showNoChanges(patch, controller)
            }
            return
        }

        // True when the mode being edited differs from the device's active mode; it is passed on
        // as needsWifiModeTransition.
        val settingsWwChanged = mode != state.bundle.activeMode
        val result = controller.host.deviceSettingsService.sendSettingsWwPatch(this.device, patch)
        val localRn = patch.effectiveRozNames
        val localCn = patch.effectiveContactNames
        // Success is judged from the raw reply text, not from the parsed device in result.
        if (!DeviceResponseParser.isWriteSuccess(result.rawResponse)) {
            withContext(Dispatchers.Main) {
                showSendFailure(result, controller)
            }
            return
        }
        // The device from the reply keeps everything except the channel names, which are replaced
        // by the names the patch meant to write.
        val mergedDevice = result.device.copy(rozNames = localRn, contactNames = localCn)
        controller.host.applyDeviceUpdate(this.device, mergedDevice)

        withContext(Dispatchers.Main) {
            showSendSuccess(state, localRn, localCn, controller, view)
        }

        val newName = view.findViewById<EditText>(R.id.etName).text.toString()
        val newSsid = view.findViewById<EditText>(R.id.etSsid).text.toString()
        val newPassword = view.findViewById<EditText>(R.id.etPass).text.toString()
        // An empty name field keeps the current name, so the list is only renamed when a
        // non-empty, different name was typed.
        val displayName = if (newName.isEmpty()) this.device.name else newName
        if (newName.isNotEmpty() && newName != this.device.name) {
            controller.host.updateDeviceNameInList(this.device, newName)
        }
        withContext(Dispatchers.Main) {
            saveNameAndSsid(
                patch,
                settingsWwChanged,
                mode,
                newSsid,
                controller,
                displayName,
                newPassword,
            )
        }
    }
}

// The steps below run on the main thread, each at the point of save() that names it.

/** The form read again after the MAX prompt holds no edits. */
internal fun showNoChangesFirst(controller: DeviceSettingsDialogController) {
    Toast.makeText(controller.activity, "Изменений нет", Toast.LENGTH_SHORT).show()
}

/** Nothing to send; emptied channel names are left out of a patch, so they are named here. */
internal fun showNoChanges(patch: DeviceSettingsWwPatch.Result, controller: DeviceSettingsDialogController) {
    // One skipped channel-name clear is enough to show the empty-name message instead of the plain
    // no-changes one.
    val skippedClears = patch.skippedRozClears.size + patch.skippedContactClears.size
    val message = if (skippedClears > 0) "Пустое имя канала устройство не сохраняет" else "Изменений нет"
    controller.host.addLogMessage("WW patch: $message")
    Toast.makeText(controller.activity, message, Toast.LENGTH_SHORT).show()
}

internal fun showSendFailure(result: CommandResult<String>, controller: DeviceSettingsDialogController) {
    // No reply at all is told apart from a reply that refuses the write.
    val reason = if (result.rawResponse == null) "нет ответа" else DeviceResponseParser.errorText(result.rawResponse)
    controller.host.logError(result.device.name, result.device.ip, "Настройки не сохранены: $reason")
    Toast.makeText(controller.activity, "Не удалось сохранить настройки: $reason", Toast.LENGTH_LONG).show()
}

/** The draft keeps the names just written, so a later save compares against them. */
internal fun showSendSuccess(
    state: DeviceSettingsDialogController.DialogState,
    savedRoz: List<String>,
    savedContact: List<String>,
    controller: DeviceSettingsDialogController,
    view: View,
) {
    // The saved lists are bound before the toast appears.
    bindSavedLists(state, savedRoz, savedContact, controller, view)
    Toast.makeText(controller.activity, "Настройки сохранены", Toast.LENGTH_SHORT).show()
}

/**
 * In AP mode the device's own network carries the device name; in client mode it joins the SSID
 * of the form.
 */
internal fun saveNameAndSsid(
    patch: DeviceSettingsWwPatch.Result,
    needsWifiModeTransition: Boolean,
    mode: WifiMode,
    newSsid: String,
    controller: DeviceSettingsDialogController,
    displayName: String,
    newPassword: String,
) {
    // In AP mode the SSID is the display name, so an empty name field yields the device's current
    // name; the value is passed both untrimmed and trimmed.
    val ssid = if (mode == WifiMode.AP) displayName else newSsid
    notifyWwPatchSaved(patch, needsWifiModeTransition, mode, ssid, controller, ssid.trim(), newPassword)
}
