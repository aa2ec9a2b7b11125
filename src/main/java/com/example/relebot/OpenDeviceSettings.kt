/*
 * Opens the settings dialog for a device. Cached settings are shown at once for online devices;
 * otherwise a loading state appears and full settings are requested. On success the device state
 * is updated, marked online and the dialog refreshed. On a missing result or an exception, the
 * device is marked offline, the dialog dismissed and a log message added. Dialog and device-state
 * changes run on the main dispatcher.
 */
package com.example.relebot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.openDeviceSettings(device: Device) {
    try {
        // Offline devices skip the cache, so they always go through the request below.
        val cachedSettings = if (device.isOnline) {
            deviceSettingsService.peekFullDeviceSettings(device)
        } else {
            null
        }

        withContext(Dispatchers.Main) {
            if (cachedSettings != null) {
                deviceSettingsDialogController.showOrUpdate(device, cachedSettings)
            } else if (!deviceSettingsDialogController.isShowingFor(device)) {
                deviceSettingsDialogController.showLoading(device)
            }
        }
        // A cache hit ends here, and no request is made.
        if (cachedSettings != null) {
            return
        }

        val result = deviceSettingsService.requestFullDeviceSettings(device, !device.isOnline)
        val settings = result.value
        withContext(Dispatchers.Main) {
            if (settings != null) {
                // The returned result.device, not the original device, is applied, marked online
                // and passed to the dialog.
                applyDeviceUpdate(device, result.device)
                setDeviceOnline(result.device, true)
                deviceSettingsDialogController.showOrUpdate(result.device, settings)
            } else {
                setDeviceOnline(device, false)
                deviceSettingsDialogController.dismissIfShowing(device)
                addLogMessage(
                    if (device.isApi) {
                        "API: нет ответа на запрос настроек ${device.name}"
                    } else {
                        "Не удалось получить настройки устройства ${device.name}"
                    }
                )
            }
        }
    } catch (e: Exception) {
        // Exceptions from the peek, the request or the UI calls all end here and mark the device
        // offline.
        withContext(Dispatchers.Main) {
            setDeviceOnline(device, false)
            deviceSettingsDialogController.dismissIfShowing(device)
        }
        addLogMessage("Ошибка открытия настроек (${device.name}): ${e.message}")
    }
}
