/*
 * Runs a quick network scan for devices and keeps the adapter's list consistent while it runs.
 * startScan rejects overlapping or too-frequent calls and checks Wi-Fi. It then launches a
 * lifecycle coroutine that keeps only deduplicated API entries, refreshes API devices and runs UDP
 * discovery. Non-empty results go through processFoundDevices, which merges them under
 * listUpdateMutex and auto-selects a device. If discovery finds nothing and the list is empty, the
 * extended search dialog opens instead. The isScanning flag is shared with that dialog, which
 * clears it through its callback.
 */
package com.example.relebot.ui.coordinator

import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.DeviceAdapter
import com.example.relebot.R
import com.example.relebot.service.DeviceDiscoveryService
import com.example.relebot.ui.dialog.ExtendedSearchDialogController
import com.example.relebot.ui.dialog.MainActivityUiHost
import com.example.relebot.ui.dialog.WifiConnectionHelper
import com.example.relebot.ui.presenter.DeviceInfoPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Координатор быстрого сканирования устройств.
 * Управляет процессом поиска устройств по сети (WiFi/UDP), объединением списков,
 * автоматическим выбором устройства и включением расширенного сканирования.
 */
class DeviceScanCoordinator(
    private val host: MainActivityUiHost,
    private val deviceInfoPresenter: DeviceInfoPresenter,
    private val wifiConnectionHelper: WifiConnectionHelper,
    private val deviceDiscoveryService: DeviceDiscoveryService,
    private val apiDeviceListCoordinator: ApiDeviceListCoordinator,
    private val onUdpBegin: () -> Unit,
    private val onUdpEnd: () -> Unit,
    private val minRescanIntervalMs: Long
) {
    private val activity: AppCompatActivity get() = host.hostActivity
    private val adapter: DeviceAdapter get() = host.deviceAdapter

    /**
     * Set before the coroutine starts and cleared on the Wi-Fi failure path, in finally unless the
     * dialog was shown, or by the dialog's callback.
     */
    private var isScanning = false
    /**
     * Updated as soon as a scan is accepted, so an attempt that then fails the Wi-Fi check still
     * counts toward the interval.
     */
    private var lastScanTime = 0L
    /**
     * Serializes every read and write of adapter.items in this class; host selection calls happen
     * after it is released.
     */
    private val listUpdateMutex = Mutex()

    /** Контроллер диалога расширенного (глубокого) сканирования. */
    private val extendedSearchDialogController = ExtendedSearchDialogController(
        host,
        { onlyOnline -> deviceDiscoveryService.discoverDevices(onlyOnline) },
        { devices, iface -> processFoundDevices(devices, iface) },
        { scanning -> isScanning = scanning },
        onUdpBegin,
        onUdpEnd
    )

    /**
     * Основной метод запуска быстрого сканирования.
     * Логика:
     * 1. Проверка на повторный запуск (если уже идет) или слишком частый вызов.
     * 2. Проверка состояния Wi-Fi.
     * 3. Обновление списка API-устройств, затем UDP-поиск в локальной сети.
     * 4. Объединение результатов (API устройства и найденные в локальной сети).
     * 5. Автоматический выбор первого доступного устройства (с приоритетом UDP/Online).
     * 6. Если ничего не найдено -> предложение запустить расширенное сканирование.
     *
     * @param force Игнорировать ли интервал `minRescanIntervalMs`.
     */
    fun startScan(force: Boolean = false) {
        if (isScanning) return
        val now = System.currentTimeMillis()
        // With minRescanIntervalMs 5000, a last scan at 10000 and a call at 13000, 3000 < 5000, so
        // the call returns unless force is true.
        if (!force && now - lastScanTime < minRescanIntervalMs) return

        lastScanTime = now
        isScanning = true

        val wifiInfo = wifiConnectionHelper.getCurrentWifiInfo()
        if (wifiInfo == null) {
            host.addLogMessage(activity.getString(R.string.status_wifi_disabled))
            isScanning = false
            return
        }

        // Called only after the Wi-Fi check passes, so the onUdpEnd in finally always pairs with
        // it.
        onUdpBegin()
        val logMessage = if (wifiInfo.ssid.isNotEmpty()) {
            activity.getString(R.string.status_scanning, wifiInfo.ssid, wifiInfo.subnetIp)
        } else {
            activity.getString(R.string.status_scanning_no_ssid, wifiInfo.subnetIp)
        }
        host.addLogMessage(logMessage)

        host.hostLifecycleScope.launch {
            var keepScanning = false
            try {
                // Drops every non-API entry before discovery so old local results don't linger;
                // the selection and info panel are cleared only when the host has no selected
                // device.
                listUpdateMutex.withLock {
                    val apiDevices = adapter.items.filter { it.isApi }
                    val uniqueApiDevices = DeviceListMergeHelper.dedupeApiDevices(apiDevices)
                    adapter.items = uniqueApiDevices
                    if (!host.hasSelectedDevice) {
                        adapter.setSelectedDevice(null)
                        deviceInfoPresenter.clearDeviceInfo()
                    }
                }
                // The API refresh finishes before UDP discovery starts, so a later merge works
                // from the refreshed API entries.
                apiDeviceListCoordinator.fetchAndMergeApiDevices()
                val (udpDevices, interfaceName) = deviceDiscoveryService.discoverDevices(true)
                if (udpDevices.isNotEmpty()) {
                    processFoundDevices(udpDevices, interfaceName)
                } else {
                    // Read after the API refresh; if any entry exists, one is auto-selected and
                    // the extended dialog is skipped.
                    val hasAnyDevice = listUpdateMutex.withLock { adapter.items.isNotEmpty() }
                    selectFirstOnlineDevice()
                    if (!hasAnyDevice) {
                        // Флаг сканирования сбросит диалог расширенного поиска через свой колбэк
                        keepScanning = true
                        // The dialog is UI, so it is shown on the main dispatcher.
                        withContext(Dispatchers.Main) {
                            extendedSearchDialogController.show()
                        }
                    }
                }
            } catch (e: Exception) {
                host.addLogMessage("Ошибка поиска: ${e.message}")
            } finally {
                // Runs on success, on error and on the dialog path alike.
                onUdpEnd()
                if (!keepScanning) {
                    isScanning = false
                }
            }
        }
    }

    /**
     * Also used by the extended search dialog as its result callback; an empty list returns before
     * logging, leaving the adapter untouched.
     */
    private suspend fun processFoundDevices(devices: List<Device>, interfaceName: String?) {
        if (devices.isEmpty()) return

        val msg = if (interfaceName != null) {
            "Найдено устройств: ${devices.size} (интерфейс: $interfaceName)"
        } else {
            "Найдено устройств: ${devices.size}"
        }
        host.addLogMessage(msg)

        listUpdateMutex.withLock {
            val currentApiDevices = adapter.items.filter { it.isApi }
            val existingApiDevices = DeviceListMergeHelper.dedupeApiDevices(currentApiDevices)
            // Existing API entries are deduplicated again before the merge, so repeated calls do
            // not pile up API duplicates.
            val combinedList = DeviceListMergeHelper.combineApiAndUdp(existingApiDevices, devices)
            adapter.items = combinedList
        }
        selectFirstDevicePreferUdp()
    }

    private suspend fun selectFirstOnlineDevice() {
        selectFirstDevicePreferUdp()
    }

    private suspend fun selectFirstDevicePreferUdp() {
        // Never replaces a selection the host already has.
        if (host.hasSelectedDevice) return
        val deviceToSelect: Device? = listUpdateMutex.withLock {
            val items = adapter.items
            // Priority is first non-API device, then first online one, then any. For example, [API
            // offline, API online] picks the second, and [API online, UDP] picks the UDP device.
            items.firstOrNull { !it.isApi }
                ?: items.firstOrNull { it.isOnline }
                ?: items.firstOrNull()
        }
        deviceToSelect?.let {
            // Runs after the lock is released, so the awaited status request never holds
            // listUpdateMutex.
            withContext(Dispatchers.Main) {
                host.selectDeviceAndRequestStatusAwait(it)
            }
        }
    }
}
