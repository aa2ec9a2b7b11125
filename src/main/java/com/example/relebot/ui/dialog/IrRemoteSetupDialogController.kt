/*
 * Drives a dialog that binds one of four numbered remote-control buttons on a device to an
 * infrared code read from a physical remote. show() keeps the selected button, the stored codes
 * and the read-but-unsaved codes in Ref holders and local maps, so click handlers and the member
 * helpers all work on the same state. Loading, reading and saving each run in the host's lifecycle
 * scope and go through host.irRemoteService, and every device reply is passed to
 * host.applyDeviceUpdate. Before any new read, a button switch or closing the dialog, stopReadWait
 * runs so that an old read cannot keep the progress bar showing.
 */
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

import com.example.relebot.command.rethrowIfCancellation

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IrRemoteSetupDialogController(
    internal val host: MainActivityUiHost
) {
    /**
     * Resolved from the host on each access rather than stored.
     */
    internal val activity: AppCompatActivity
        get() = host.hostActivity

    /**
     * socket and action only choose which button is selected first (see buttonFromArgs); the
     * device is the one read from and written to.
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

        // Ref holders let local functions, listeners and coroutines read and change one shared
        // value, as a captured var would.
        val irButtonNumber = Ref.IntRef().apply { element = buttonFromArgs(socket, action) }
        // Starts empty, so the header shows every button as unset until the load replaces this
        // map.
        val currentIrCodes = Ref.ObjectRef<Map<Int, String>?>().apply { element = emptyMap() }
        // Codes read but not yet saved, keyed by button number; kept per button so switching
        // buttons does not lose an unsaved read.
        val pendingReads = linkedMapOf<Int, String>()
        // Handed to irReadCode, so a job it stores here is the one that stopReadWait cancels.
        val waitJob = Ref.ObjectRef<Job?>()
        var readJob: Job? = null

        fun bindHeader() = this.bindHeader(
            tvIrTitle, irButtonNumber, tvButtonInfo, tvCurrentCode, currentIrCodes,
            pendingReads, tvReadCode, tvReadStatus, pickButtons
        )

        // Cancels the current wait and read jobs, clears them, and tells the host to abandon any
        // command it is still waiting on. It also hides the progress bar, since a cancelled job
        // may never reach its own cleanup.
        fun stopReadWait() {
            waitJob.element?.cancel()
            waitJob.element = null
            readJob?.cancel()
            readJob = null
            host.cancelInFlightCommandWait()
            pbIrRead.visibility = View.GONE
        }

        fun selectButton(button: Int) {
            // Tapping the button that is already selected keeps an ongoing read alive.
            if (button == irButtonNumber.element) return
            stopReadWait()
            irButtonNumber.element = button
            bindHeader()
        }

        pickButtons.forEach { (button, view) ->
            view.setOnClickListener { selectButton(button) }
        }

        bindHeader()

        // Load the codes already stored on the device
        host.hostLifecycleScope.launch {
            loadIrSettings(
                pbIrRead, this@IrRemoteSetupDialogController, device, currentIrCodes, tvIrTitle,
                irButtonNumber, tvButtonInfo, tvCurrentCode, pendingReads, tvReadCode, tvReadStatus,
                pickButtons
            )
        }

        btnReadCode.setOnClickListener {
            stopReadWait()
            tvReadCode.text = ""
            // A new read replaces the earlier unsaved code for this button, so a failed read
            // leaves nothing old to save.
            pendingReads.remove(irButtonNumber.element)
            // Captured before launch so the result is filed under the button that was selected
            // when the read was tapped.
            val readFor = irButtonNumber.element
            pbIrRead.visibility = View.VISIBLE
            tvReadStatus.text = ""
            readJob = host.hostLifecycleScope.launch {
                irReadCode(device, waitJob, pbIrRead, tvReadStatus, irButtonNumber, readFor, pendingReads, tvReadCode)
            }
        }

        btnSave.setOnClickListener {
            // Only a code read in this dialog can be saved; the stored code alone is never
            // re-sent.
            val code = pendingReads[irButtonNumber.element]
            if (code.isNullOrBlank()) {
                Toast.makeText(activity, "Сначала считайте код с пульта", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val saveFor = irButtonNumber.element
            host.hostLifecycleScope.launch {
                pbIrRead.visibility = View.VISIBLE
                tvReadStatus.text = ""
                try {
                    val baseline = currentIrCodes.element
                    // The stored map is sent as a baseline with only the changed button, and the
                    // merged map goes to irSaveResult. For example, baseline {1:"A"} saving button
                    // 3 as "C" gives {1:"A", 3:"C"}.
                    val ok = sendIrCodes(device, mapOf(saveFor to code), baseline = baseline)
                    irSaveResult(
                        pbIrRead, ok, currentIrCodes, baseline.orEmpty() + (saveFor to code),
                        pendingReads, saveFor, code, device, tvIrTitle, irButtonNumber,
                        tvButtonInfo, tvCurrentCode, tvReadCode, tvReadStatus, pickButtons
                    )
                } catch (e: Exception) {
                    // Cancellation passes through so the coroutine still stops; any other failure
                    // is shown by irSaveError.
                    e.rethrowIfCancellation()
                    irSaveError(pbIrRead, e, device)
                }
            }
        }

        btnCancel.setOnClickListener {
            stopReadWait()
            dialog.dismiss()
        }
        // A tap outside the dialog closes it too, and stops the read in the same way.
        dialog.setOnCancelListener { stopReadWait() }
        // Only ACTION_UP of the back key is consumed; every other key event returns false and
        // keeps the dialog's default handling.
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

    // The inline load, read and save of the first version; show() uses the fuller loadIrSettings,
    // irReadCode and irSaveResult/irSaveError instead.
    private suspend fun loadIrCodesInline(
        device: Device,
        pbIrRead: LinearProgressIndicator,
        currentIrCodes: Ref.ObjectRef<Map<Int, String>?>,
        bindHeader: () -> Unit,
    ) {
            pbIrRead.visibility = View.VISIBLE
            try {
                // A null reply sets the map to null, which bindHeader shows as no stored code for
                // any button.
                currentIrCodes.element = requestIrSettings(device)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keep the empty code map when the request fails
            } finally {
                pbIrRead.visibility = View.GONE
            }
            // Redraws on the main dispatcher so the header reflects whatever map the request left.
            withContext(Dispatchers.Main) {
                bindHeader()
            }
    }

    private suspend fun readIrCodeInline(
        device: Device,
        readFor: Int,
        pendingReads: MutableMap<Int, String>,
        pbIrRead: LinearProgressIndicator,
        tvReadCode: TextView,
        tvReadStatus: TextView,
    ) {
                try {
                    val result = host.irRemoteService.readIrCodeFromRemote(device)
                    host.applyDeviceUpdate(device, result.device)
                    // The reply holds codes keyed by button number; only the code read for readFor
                    // is used.
                    val code = result.rawResponse?.let { host.irRemoteService.parseIrCodeFromResponse(it, readFor) }
                    // A null parse result clears the shown code rather than leaving the previous
                    // one visible.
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
                    // On cancellation only the status text is cleared; the finally block still
                    // hides the progress bar.
                    tvReadStatus.text = ""
                } catch (e: Exception) {
                    tvReadStatus.text = "Ошибка чтения ИК-кода"
                    tvReadStatus.setTextColor(ThemeColors.ACCENT_DANGER)
                    tvReadCode.text = ""
                } finally {
                    pbIrRead.visibility = View.GONE
                }
    }

    private suspend fun saveIrCodeInline(
        device: Device,
        saveFor: Int,
        code: String,
        currentIrCodes: Ref.ObjectRef<Map<Int, String>?>,
        pendingReads: MutableMap<Int, String>,
        pbIrRead: LinearProgressIndicator,
        tvReadStatus: TextView,
        bindHeader: () -> Unit,
    ) {
                pbIrRead.visibility = View.VISIBLE
                tvReadStatus.text = ""
                try {
                    val provided = mapOf(saveFor to code)
                    // ok is true only when the device reply value is exactly true (see
                    // sendIrCodes).
                    val ok = sendIrCodes(device, provided, baseline = currentIrCodes.element)
                    if (ok) {
                        pendingReads.remove(saveFor)
                        // Builds a copy with the new code instead of changing the current map in
                        // place. A null map starts as empty.
                        currentIrCodes.element = currentIrCodes.element.orEmpty().toMutableMap().also { it[saveFor] = code }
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

    /**
     * Role text for the pick buttons: 1 and 2 step to the next and previous socket, 3 and 4 both
     * toggle the selected socket, and any other number gets a generic label.
     */
    private fun roleOf(button: Int): String = when (button) {
        1 -> "Выбор следующей розетки"
        2 -> "Выбор предыдущей розетки"
        3, 4 -> "Переключение выбранной розетки"
        else -> "Кнопка $button"
    }

    /** Redraws the header of the selected button from the stored and the pending codes. */
    internal fun bindHeader(
        tvIrTitle: TextView,
        irButtonNumber: Ref.IntRef,
        tvButtonInfo: TextView,
        tvCurrentCode: TextView,
        currentIrCodes: Ref.ObjectRef<Map<Int, String>?>,
        pendingReads: Map<Int, String>,
        tvReadCode: TextView,
        tvReadStatus: TextView,
        pickButtons: List<Pair<Int, Button>>,
    ) {
        // The selected button's number drives the title, the role text and both code lookups.
        val selected = irButtonNumber.element
        tvIrTitle.text = "Настройка: кнопка $selected"
        tvButtonInfo.text = roleOf(selected)
        // Shows the stored code, falling back to the not-set text when the map is null or lacks
        // the button.
        tvCurrentCode.text = currentIrCodes.element?.get(selected) ?: "Не задан"

        val pendingCode = pendingReads[selected]
        tvReadCode.text = pendingCode ?: ""
        // Status text is rebuilt from pendingReads alone, so switching buttons replaces any status
        // left by a previous read.
        if (pendingCode != null) {
            tvReadStatus.text = "Код считан, не сохранён"
            tvReadStatus.setTextColor(ThemeColors.text(activity))
        } else {
            tvReadStatus.text = ""
        }
        // The selected pick button is disabled but fully opaque; the others stay enabled at 0.72
        // alpha. Re-picking the current button is therefore blocked in the UI as well as in
        // selectButton.
        pickButtons.forEach { (button, view) ->
            view.isEnabled = button != selected
            view.alpha = if (button == selected) 1f else 0.72f
        }
    }

    // Socket 1/2 without an action picks button 1/2; no socket with on/off picks button 3/4
    private fun buttonFromArgs(socket: Int?, action: Boolean?): Int = when {
        // Any other combination falls to button 1. For example, socket 1 with action true, or
        // socket 3, selects button 1.
        socket == 1 && action == null -> 1
        socket == 2 && action == null -> 2
        socket == null && action == true -> 3
        socket == null && action == false -> 4
        else -> 1
    }

    /**
     * Refreshes the host's device from the reply before returning the code map, which may be null.
     */
    internal suspend fun requestIrSettings(device: Device): Map<Int, String>? {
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
        // A null or false value both count as failure.
        return result.value == true
    }

}
