package com.example.relebot.ui.dialog

import android.view.View
import com.example.relebot.domain.model.DeviceSettings
import com.example.relebot.domain.model.DeviceSettingsBundle

/**
 * Rebinds the dialog from its last state, replacing only the socket and contact names; all other
 * device and bundle fields are carried over.
 */
internal fun bindSavedLists(
    lastDialogState: DeviceSettingsDialogController.DialogState,
    savedRoz: List<String>,
    savedContact: List<String>,
    controller: DeviceSettingsDialogController,
    view: View
) {
    val bundle = lastDialogState.bundle
    val device = bundle.device
    val mergedDevice = device.copy(
        rozNames = savedRoz,
        contactNames = savedContact
    )
    val mergedBundle = bundle.copy(device = mergedDevice)
    controller.bindDialogState(view, lastDialogState.copy(bundle = mergedBundle))
}
