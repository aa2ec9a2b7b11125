/*
 * Keeps the main screen's last status, selected device, device list, notifications and read push
 * ids in a ViewModel so they outlive activity recreation.
 */
package com.example.relebot

import androidx.lifecycle.ViewModel
import com.example.relebot.api.PushNotification
import com.example.relebot.domain.model.DeviceStatus

/** Переживает пересоздание Activity. */
class MainSessionViewModel : ViewModel() {
    var lastStatus: DeviceStatus? = null
    var selected: Device? = null
    var devices: List<Device> = emptyList()
    var notifications: List<PushNotification> = emptyList()
    var readPushIds: Set<Int> = emptySet()

    /**
     * True when anything except readPushIds holds data, meaning there is a snapshot to restore.
     */
    val hasUiSnapshot: Boolean
        get() = devices.isNotEmpty() || selected != null || lastStatus != null ||
            notifications.isNotEmpty()
}
