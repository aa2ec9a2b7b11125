/*
 * Clears the device-available flag and refreshes the two-line dialog title for the current socket.
 */
package com.example.relebot.ui.dialog

import android.widget.TextView

import com.example.relebot.Device

import kotlin.jvm.internal.Ref

internal fun markDeviceUnavailable(
    controller: SingleTimeDialogController,
    tvSocketTitleLine1: TextView,
    tvSocketTitleLine2: TextView,
    device: Device,
    deviceAvailable: Ref.BooleanRef,
    currentSocket: Ref.IntRef,
) {
    // The flag is cleared first because the same ref is passed to the title update below.
    deviceAvailable.element = false
    SingleTimeDialogController.updateSingleTimeTitle(
        controller,
        tvSocketTitleLine1,
        tvSocketTitleLine2,
        device,
        deviceAvailable,
        currentSocket
    )
}
