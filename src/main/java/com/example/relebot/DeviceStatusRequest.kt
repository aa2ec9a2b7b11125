/*
 * Fetches a device's status through deviceStatusService and applies it on the main thread only
 * while the request is still current and its device is still selected. A request is current only
 * while requestId equals deviceStatusRequestId, so results of superseded requests are dropped. A
 * returned status merges custom channel names, updates the device, selection and session, shows
 * device info and persists the session. A missing status or an exception marks the device offline.
 */
package com.example.relebot

import com.example.relebot.domain.model.ChannelLabels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.runDeviceStatusRequest(
    isManual: Boolean,
    target: Device,
    requestId: Int
) {
    try {
        // Manual refreshes always log the data-update message; automatic ones log the API-status
        // message for API devices.
        if (isManual) addLogMessage("Обновление данных (${target.name})")
        else addLogMessage(if (target.isApi) "Обновление API-статуса (${target.name})" else "Обновление данных (${target.name})")
        val statusResult = deviceStatusService.requestStatus(target)
        // A newer request superseded this one, so its result is dropped silently.
        if (requestId != deviceStatusRequestId) return
        val active = currentDevice
        // The user may have switched devices while waiting; applying this result would overwrite
        // another device's view.
        if (active == null || !active.matches(target)) return
        withContext(Dispatchers.Main) {
            val status = statusResult.value
            if (status != null) {
                var updated = statusResult.device
                // Ответ не должен стирать кастомные имена каналов: берём из API, если есть;
                // иначе — из уже загруженной карточки.
                if (ChannelLabels.hasAnyCustom(status.rozNames)) {
                    updated = updated.copy(rozNames = status.rozNames)
                } else if (ChannelLabels.hasAnyCustom(target.rozNames)) {
                    updated = updated.copy(rozNames = target.rozNames)
                }
                // contactNames follow the same precedence as rozNames above.
                if (ChannelLabels.hasAnyCustom(status.contactNames)) {
                    updated = updated.copy(contactNames = status.contactNames)
                } else if (ChannelLabels.hasAnyCustom(target.contactNames)) {
                    updated = updated.copy(contactNames = target.contactNames)
                }
                applyDeviceUpdate(target, updated)
                // currentDevice is read again after applyDeviceUpdate, so the selection is
                // committed only if it still matches the updated device.
                val committed = currentDevice
                if (committed != null && committed.matches(updated)) {
                    currentDevice = updated
                    session.selected = updated
                    applyListSelection(updated, false)
                }
                // API devices have no IP to show, so null is passed.
                val ipText = if (updated.isApi) null else updated.ip
                deviceInfoPresenter.showDeviceInfo(status, ipText, statusResult.rawResponse)
                session.lastStatus = status
                persistMainSession()
                val prefix = if (updated.isApi) "API статус" else "Статус"
                addLogMessage("$prefix (${updated.name}): обновлён")
            } else {
                setDeviceOnline(target, false)
                val prefix = if (target.isApi) "API статус" else "Статус"
                addLogMessage("$prefix (${target.name}): нет ответа от устройства")
            }
        }
    } catch (e: CancellationException) {
        // Запрос отменён — ничего не делаем.
    } catch (e: Exception) {
        // Failures of superseded requests are ignored; only the current request marks the device
        // offline.
        if (requestId != deviceStatusRequestId) return
        withContext(Dispatchers.Main) {
            setDeviceOnline(target, false)
        }
        addLogMessage("Ошибка запроса статуса (${target.name}): ${e.message}")
    }
}
