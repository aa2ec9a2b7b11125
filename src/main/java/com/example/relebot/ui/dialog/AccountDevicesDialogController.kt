/*
 * Shows a dialog that lists the devices the server holds for the logged-in account and lets the
 * user delete any of them. show() inflates and opens the dialog, then loadDevices fetches the list
 * on the host's lifecycle scope and fills the container with rows from createRow. A row's delete
 * button goes through confirmDelete to performDelete. On success, performDelete updates the host
 * and reloads the list. The container, empty-state text and progress bar are passed down this
 * chain as parameters, so every reload redraws the same dialog views.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.R
import com.example.relebot.api.ApiDevice
import com.example.relebot.api.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Диалог со списком зарегистрированных на сервере устройств аккаунта и их удалением.
 */
class AccountDevicesDialogController(
    private val host: MainActivityUiHost
) {
    /**
     * Read through the host on each access, not cached.
     */
    private val activity: AppCompatActivity get() = host.hostActivity

    fun show() {
        // Without a login nothing is inflated; only a toast is shown.
        if (!TokenManager.isLoggedIn()) {
            Toast.makeText(activity, "Сначала войдите в аккаунт", Toast.LENGTH_SHORT).show()
            return
        }

        val view = activity.layoutInflater.inflate(R.layout.dialog_account_devices, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // A transparent window background leaves the inflated layout's own background as the
        // visible one.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val listContainer = view.findViewById<LinearLayout>(R.id.accountDevicesList)
        val tvEmpty = view.findViewById<TextView>(R.id.tvAccountDevicesEmpty)
        val progress = view.findViewById<ProgressBar>(R.id.pbAccountDevices)
        view.findViewById<Button>(R.id.btnAccountDevicesClose).setOnClickListener { dialog.dismiss() }

        // The dialog opens before loading starts, so the progress bar is on screen while the
        // request runs.
        dialog.show()
        loadDevices(listContainer, tvEmpty, progress)
    }

    private fun loadDevices(
        listContainer: LinearLayout,
        tvEmpty: TextView,
        progress: ProgressBar
    ) {
        // This reset runs on every reload, so rows from an earlier load are removed before new
        // ones are added.
        progress.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        listContainer.removeAllViews()

        host.hostLifecycleScope.launch {
            // Any exception becomes null, which the branch below treats as a load failure, kept
            // apart from an empty list meaning the server has no devices.
            val devices = try {
                host.apiAccountService.fetchApiDevices()
            } catch (_: Exception) {
                null
            }
            // Views are touched only on the main dispatcher, whatever dispatcher the host's scope
            // uses.
            withContext(Dispatchers.Main) {
                progress.visibility = View.GONE
                when {
                    devices == null -> {
                        tvEmpty.text = "Не удалось загрузить список"
                        tvEmpty.visibility = View.VISIBLE
                    }
                    devices.isEmpty() -> {
                        tvEmpty.text = "Нет устройств на сервере"
                        tvEmpty.visibility = View.VISIBLE
                    }
                    else -> {
                        tvEmpty.visibility = View.GONE
                        devices.forEach { device ->
                            listContainer.addView(createRow(device, listContainer, tvEmpty, progress))
                        }
                    }
                }
            }
        }
    }

    private fun createRow(
        device: ApiDevice,
        listContainer: LinearLayout,
        tvEmpty: TextView,
        progress: ProgressBar
    ): View {
        val row = activity.layoutInflater.inflate(R.layout.item_account_device, listContainer, false)
        val name = row.findViewById<TextView>(R.id.tvAccountDeviceName)
        // A blank name falls back to the id: name "" with id "abc" shows "abc". confirmDelete uses
        // the same fallback for its label.
        name.text = device.name.ifBlank { device.device_id }

        // is_online is nullable, and null gets its own label instead of counting as offline.
        val onlineLabel = when (device.is_online) {
            true -> "онлайн"
            false -> "офлайн"
            null -> "статус неизвестен"
        }
        // Produces text such as "abc · онлайн".
        row.findViewById<TextView>(R.id.tvAccountDeviceMeta).text =
            "${device.device_id} · $onlineLabel"

        row.findViewById<Button>(R.id.btnDeleteAccountDevice).setOnClickListener {
            confirmDelete(device, listContainer, tvEmpty, progress)
        }
        return row
    }

    private fun confirmDelete(
        device: ApiDevice,
        listContainer: LinearLayout,
        tvEmpty: TextView,
        progress: ProgressBar
    ) {
        val label = device.name.ifBlank { device.device_id }
        AlertDialog.Builder(activity)
            .setTitle("Удалить устройство?")
            .setMessage(
                "«$label» будет удалено из базы сервера.\n" +
                "Модуль не сбрасывается — его можно зарегистрировать снова."
            )
            .setPositiveButton("Удалить") { _, _ ->
                performDelete(device, listContainer, tvEmpty, progress)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun performDelete(
        device: ApiDevice,
        listContainer: LinearLayout,
        tvEmpty: TextView,
        progress: ProgressBar
    ) {
        // Existing rows stay visible while the delete runs; only the spinner is added.
        progress.visibility = View.VISIBLE
        host.hostLifecycleScope.launch {
            val response = try {
                host.apiAccountService.deleteDevice(device.device_id)
            } catch (_: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                progress.visibility = View.GONE
                // Success needs a response whose error is null or blank. A thrown exception or a
                // non-blank error takes the else branch.
                if (response != null && response.error.isNullOrBlank()) {
                    // The host's own list is updated first. The dialog then refetches from the
                    // server instead of removing the row locally.
                    host.removeApiDeviceFromList(device.device_id)
                    host.addLogMessage("Устройство удалено с сервера: ${device.device_id}")
                    Toast.makeText(activity, "Устройство удалено с сервера", Toast.LENGTH_SHORT).show()
                    loadDevices(listContainer, tvEmpty, progress)
                } else {
                    // Text for the toast: error first, then message, then a fixed fallback when
                    // there is no response.
                    val message = response?.error ?: response?.message ?: "Ошибка удаления"
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
