/*
 * Fetches the account's devices when authorized and merges them into the adapter list: a copy of
 * the current items is merged, split into API and non-API devices, recombined through
 * DeviceListMergeHelper, then the current selection is reapplied.
 */
package com.example.relebot.ui.coordinator

import com.example.relebot.ui.dialog.MainActivityUiHost
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ApiDeviceListCoordinator(
    private val host: MainActivityUiHost,
    private val isAuthorized: () -> Boolean,
) {
    /**
     * Serializes overlapping calls so two merges never build from the same snapshot and overwrite
     * each other's result.
     */
    private val mergeMutex = Mutex()

    suspend fun fetchAndMergeApiDevices() {
        if (!isAuthorized()) return
        mergeMutex.withLock {
            try {
                val fetched = host.apiAccountService.fetchApiDevices()
                // A null or empty fetch leaves the list untouched.
                if (!fetched.isNullOrEmpty()) {
                    host.addLogMessage("API: устройств с сервера: ${fetched.size}")
                    host.fetchPushHistory()
                    val allNow = host.deviceAdapter.items.toMutableList()
                    host.apiAccountService.mergeApiDevices(allNow, fetched)
                    val apis = allNow.filter { it.isApi }
                    val nonApis = allNow.filter { !it.isApi }
                    // UDP devices come first, then API devices, each deduplicated.
                    host.deviceAdapter.items = DeviceListMergeHelper.combineApiAndUdp(apis, nonApis)
                    host.currentDevice?.let { host.applyListSelection(it, true) }
                }
            } catch (e: Exception) {
                // Failures are only logged, never rethrown.
                host.addLogMessage("API ошибка: ${e.localizedMessage}")
            }
        }
    }
}
