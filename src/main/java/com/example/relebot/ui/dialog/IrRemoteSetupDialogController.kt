package com.example.relebot.ui.dialog

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.ui.theme.ThemeColors
import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds and shows the dialog for reading IR codes from a remote and saving them per button on a
 * device. All state lives in the local variables of one show() call.
 */
class IrRemoteSetupDialogController(
    private val host: MainActivityUiHost
) {
    private val activity: AppCompatActivity
        get() = host.hostActivity

    /**
     * socket and action only choose which button is selected first; see buttonFromArgs.
     */
    fun show(device: Device, socket: Int?, action: Boolean?) {
        val content = activity.layoutInflater.inflate(R.layout.dialog_ir_remote_setup, null)
        val dialog = AlertDialog.Builder(activity).setView(content).create()
        DialogWindowHelper.applyTransparentWindow(dialog)

        val tvIrTitle = content.findViewById<TextView>(R.id.tvIrTitle)
        val tvButtonInfo = content.findViewById<TextView>(R.id.tvButtonInfo)
        val tvCurrentCode = content.findViewById<TextView>(R.id.tvCurrentCode)
        val btnReadCode = content.findViewById<Button>(R.id.btnReadCode)
        val pbIrRead = content.findViewById<LinearProgressIndicator>(R.id.pbIrRead)
        val tvReadStatus = content.findViewById<TextView>(R.id.tvReadStatus)
        val tvReadCode = content.findViewById<TextView>(R.id.tvReadCode)
        val btnSave = content.findViewById<Button>(R.id.btnSaveIrCode)
        val btnCancel = content.findViewById<Button>(R.id.btnCancelIr)
        val pickButtons = listOf(
            1 to content.findViewById<Button>(R.id.btnIrPick1),
            2 to content.findViewById<Button>(R.id.btnIrPick2),
            3 to content.findViewById<Button>(R.id.btnIrPick3),
            4 to content.findViewById<Button>(R.id.btnIrPick4)
        )

        var irButtonNumber = buttonFromArgs(socket, action)
        var currentIrCodes: Map<Int, String> = emptyMap()
        // Codes that have been read but not saved, kept per button, so switching buttons does not
        // lose them.
        val pendingReads = linkedMapOf<Int, String>()
        var waitJob: Job? = null
        var readJob: Job? = null

        fun roleOf(button: Int): String = when (button) {
            1 -> "Выбор следующей розетки"
            2 -> "Выбор предыдущей розетки"
            3, 4 -> "Переключение выбранной розетки"
            else -> "Кнопка $button"
        }

        fun bindHeader() {
            tvIrTitle.text = "Настройка: кнопка $irButtonNumber"
            tvButtonInfo.text = roleOf(irButtonNumber)
            tvCurrentCode.text = currentIrCodes[irButtonNumber] ?: "Не задан"

            val pendingCode = pendingReads[irButtonNumber]
            tvReadCode.text = pendingCode ?: ""
            if (pendingCode != null) {
                tvReadStatus.text = "Код считан, не сохранён"
                tvReadStatus.setTextColor(ThemeColors.text(activity))
            } else {
                tvReadStatus.text = ""
            }
            // The selected button is disabled and fully opaque; the others are dimmed to 0.72.
            pickButtons.forEach { (button, view) ->
                view.isEnabled = button != irButtonNumber
                view.alpha = if (button == irButtonNumber) 1f else 0.72f
            }
        }

        // Cancels both local jobs and the host's pending command wait, so a late reply cannot
        // update the dialog.
        fun stopReadWait() {
            waitJob?.cancel()
            waitJob = null
            readJob?.cancel()
            readJob = null
            host.cancelInFlightCommandWait()
            pbIrRead.visibility = View.GONE
        }

        fun selectButton(button: Int) {
            // Picking the current button again does nothing, so a read in progress keeps running.
            if (button == irButtonNumber) return
            stopReadWait()
            irButtonNumber = button
            bindHeader()
        }

        pickButtons.forEach { (button, view) ->
            view.setOnClickListener { selectButton(button) }
        }

        bindHeader()

        // Load the codes already stored on the device
        host.hostLifecycleScope.launch {
            pbIrRead.visibility = View.VISIBLE
            try {
                currentIrCodes = requestIrSettings(device)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keep the empty code map when the request fails
            } finally {
                pbIrRead.visibility = View.GONE
            }
            // bindHeader writes to views, so it runs on the main thread.
            withContext(Dispatchers.Main) {
                bindHeader()
            }
        }

        btnReadCode.setOnClickListener {
            // Only one read runs at a time; a new read cancels the previous one.
            stopReadWait()
            tvReadCode.text = ""
            // The old unsaved code is dropped first, so a failed read cannot leave a stale code
            // that Save would send.
            pendingReads.remove(irButtonNumber)
            // Captured now, so the result is stored under the button that was selected when the
            // read started.
            val readFor = irButtonNumber
            pbIrRead.visibility = View.VISIBLE
            tvReadStatus.text = ""
            readJob = host.hostLifecycleScope.launch {
                try {
                    val result = host.irRemoteService.requestIRR(device)
                    host.applyDeviceUpdate(device, result.device)
                    // The reply holds codes keyed by button number; only the entry for readFor is
                    // used.
                    val code = result.value[readFor]
                    tvReadCode.text = code ?: ""
                    if (code != null) {
                        pendingReads[readFor] = code
                        tvReadStatus.text = "Код считан, не сохранён"
                        tvReadStatus.setTextColor(ThemeColors.text(activity))
                    } else {
                        tvReadStatus.text = "Код не получен"
                        tvReadStatus.setTextColor(ThemeColors.ACCENT_DANGER)
                    }
                } catch (e: CancellationException) {
                    // Cancellation comes from switching button, starting a new read or closing the
                    // dialog; the status is only cleared.
                    tvReadStatus.text = ""
                } catch (e: Exception) {
                    tvReadStatus.text = "Ошибка чтения ИК-кода"
                    tvReadStatus.setTextColor(ThemeColors.ACCENT_DANGER)
                    tvReadCode.text = ""
                } finally {
                    pbIrRead.visibility = View.GONE
                }
            }
        }

        btnSave.setOnClickListener {
            val code = pendingReads[irButtonNumber]
            // Save needs a non-blank code read for the selected button.
            if (code.isNullOrBlank()) {
                Toast.makeText(activity, "Сначала считайте код с пульта", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Captured so that a success updates the button the code was read for.
            val saveFor = irButtonNumber
            host.hostLifecycleScope.launch {
                pbIrRead.visibility = View.VISIBLE
                tvReadStatus.text = ""
                try {
                    val provided = mapOf(saveFor to code)
                    val ok = sendIrCodes(device, provided, baseline = currentIrCodes)
                    if (ok) {
                        pendingReads.remove(saveFor)
                        // The local copy is updated directly instead of being read again from the
                        // device.
                        currentIrCodes = currentIrCodes.toMutableMap().also { it[saveFor] = code }
                        bindHeader()
                        tvReadStatus.text = "Код сохранён"
                        tvReadStatus.setTextColor(ThemeColors.text(activity))
                    } else {
                        tvReadStatus.text = "Не удалось сохранить код"
                        tvReadStatus.setTextColor(ThemeColors.ACCENT_DANGER)
                    }
                } catch (e: Exception) {
                    tvReadStatus.text = "Ошибка сохранения: ${e.localizedMessage ?: "неизвестно"}"
                    tvReadStatus.setTextColor(ThemeColors.ACCENT_DANGER)
                } finally {
                    pbIrRead.visibility = View.GONE
                }
            }
        }

        btnCancel.setOnClickListener {
            stopReadWait()
            dialog.dismiss()
        }
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                stopReadWait()
                dialog.dismiss()
                true
            } else {
                false
            }
        }

        dialog.show()
    }

    // Socket 1/2 without an action picks button 1/2; no socket with on/off picks button 3/4
    private fun buttonFromArgs(socket: Int?, action: Boolean?): Int = when {
        socket == 1 && action == null -> 1
        socket == 2 && action == null -> 2
        socket == null && action == true -> 3
        socket == null && action == false -> 4
        else -> 1
    }

    private suspend fun requestIrSettings(device: Device): Map<Int, String> {
        val result = host.irRemoteService.requestIRR(device)
        host.applyDeviceUpdate(device, result.device)
        return result.value
    }

    private suspend fun sendIrCodes(
        device: Device,
        codes: Map<Int, String>,
        baseline: Map<Int, String>? = null
    ): Boolean {
        val result = host.irRemoteService.sendIRW(device, codes, baseline)
        // A null value counts as failure.
        return result.value == true
    }

}
