/*
 * Shows the extended search dialog and, on Search, runs device discovery in the host's lifecycle
 * scope. Search dismisses the dialog, calls onUdpBegin, then discoverDevices(false); found devices
 * go to onDevicesFound, and exceptions are logged. onUdpEnd and onScanningChanged(false) run
 * afterwards whatever the outcome. Cancel only logs and clears scanning, without either UDP
 * callback.
 */
package com.example.relebot.ui.dialog

import androidx.appcompat.app.AlertDialog
import android.widget.Button

import com.example.relebot.Device
import com.example.relebot.R

import kotlinx.coroutines.launch

class ExtendedSearchDialogController(
    private val host: MainActivityUiHost,
    private val discoverDevices: suspend (Boolean) -> Pair<List<Device>, String?>,
    private val onDevicesFound: suspend (List<Device>, String?) -> Unit,
    private val onScanningChanged: (Boolean) -> Unit,
    private val onUdpBegin: () -> Unit,
    private val onUdpEnd: () -> Unit
) {
    private val activity get() = host.hostActivity

    fun show() {
        // runOnUiThread lets show be called from any thread, because inflating and showing the
        // dialog must happen on the main thread.
        activity.runOnUiThread {
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_extended_search, null)
            val dialog = AlertDialog.Builder(activity).setView(dialogView).create()

            dialogView.findViewById<Button>(R.id.btnSearch).setOnClickListener {
                dialog.dismiss()
                onUdpBegin()
                host.hostLifecycleScope.launch {
                    try {
                        val (devices, iface) = discoverDevices(false)
                        // An empty result is only logged; the answering interface reaches
                        // onDevicesFound only together with found devices.
                        if (devices.isEmpty()) {
                            host.addLogMessage(activity.getString(R.string.status_not_found))
                        } else {
                            onDevicesFound(devices, iface)
                        }
                    } catch (e: Exception) {
                        host.addLogMessage("Ошибка расширенного поиска: ${e.message}")
                    } finally {
                        onUdpEnd()
                        onScanningChanged(false)
                    }
                }
            }

            dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
                host.addLogMessage("Расширенный поиск отменен")
                onScanningChanged(false)
            }

            dialog.show()
        }
    }
}
