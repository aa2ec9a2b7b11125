/*
 * Builds the utilities dialog for one device. It has a spinner of device commands with
 * descriptions, a send button with a response area, and an error-log panel with refresh and clear
 * buttons. show inflates the layout, wires every listener, shows the dialog and starts loading the
 * error log. Each action follows the same path: show a progress bar and status text, launch a
 * coroutine in the host's lifecycle scope, call host.utilityService, pass the returned device to
 * host.applyDeviceUpdate, then on Main hide the progress bar and show formatted output or an
 * error.
 */
package com.example.relebot.ui.dialog

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.service.GraphDataParser
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Utilities dialog: commands and error log. */
class UtilitiesDialogController(private val host: MainActivityUiHost) {

    /**
     * A getter, so the activity is read from the host on every access rather than captured once.
     */
    private val activity get() = host.hostActivity

    /**
     * Each call builds a new dialog and looks up its views again; no view is stored in a field, so
     * all per-dialog state lives in the listener closures and is passed explicitly to the helper
     * methods.
     */
    fun show(device: Device) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_utilities, null)
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()

        // Applied to the dialog after create and before show.
        DialogWindowHelper.applyTransparentWindow(dialog)

        // UI elements
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvUtilitiesTitle)
        val spCommand = dialogView.findViewById<Spinner>(R.id.spCommand)
        val tvDescription = dialogView.findViewById<TextView>(R.id.tvCommandDescription)
        val btnSendCommand = dialogView.findViewById<Button>(R.id.btnSendCommand)
        val pbUtilities = dialogView.findViewById<LinearProgressIndicator>(R.id.pbUtilities)
        val tvResponse = dialogView.findViewById<TextView>(R.id.tvResponse)

        val pbErrorLog = dialogView.findViewById<LinearProgressIndicator>(R.id.pbErrorLog)
        val tvErrorLog = dialogView.findViewById<TextView>(R.id.tvErrorLog)
        val btnRefreshErrorLog = dialogView.findViewById<Button>(R.id.btnRefreshErrorLog)
        val btnClearErrorLog = dialogView.findViewById<Button>(R.id.btnClearErrorLog)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)

        tvTitle.text = "Утилиты - ${device.name}"

        // title fills the spinner, description goes under it, and command is the string passed to
        // the utility service; the send handler also matches on command to decide whether a
        // confirmation step is needed.
        data class CommandInfo(
            val title: String,
            val description: String,
            val command: String
        )

        // Define all available commands
        val commands = listOf(
            CommandInfo(
                "Информация о модуле",
                "Версия ПО, связь (conn/DomKakRobot/rssi/MAX), heap, uptime",
                "PN"
            ),
            CommandInfo(
                "Состояние датчиков",
                "Разовое чтение температуры, влажности, света и Stay розеток",
                "LIVE"
            ),
            CommandInfo(
                "Проверка связи",
                "RW echo (~120 символов). Замер RTT канала команд DomKakRobot/UDP без HTTPS",
                "ECHO"
            ),
            CommandInfo(
                "Ближайшее расписание",
                "Ближайший период (расписание/однократный) по каждой розетке",
                "NSCHED"
            ),
            CommandInfo(
                "Стоп автоматизации",
                "Сброс расписаний, однократных, датчиков (правила+флаги) и Stay ВЫКЛ. WiFi/DomKakRobot/MAX не трогает",
                "STOP_AUTO"
            ),
            CommandInfo(
                "Самотест розеток",
                "Каждая розетка по очереди переключается в обратное состояние на 1 с и возвращается в исходное",
                "RLY_TEST"
            ),
            CommandInfo(
                "Перезагрузка модуля",
                "Перезапуск ESP8266 (ответ может прийти до отключения)",
                "RST"
            ),
            CommandInfo(
                "Сброс к заводским",
                "Полный сброс настроек устройства к заводским значениям",
                "RBT"
            ),
            CommandInfo(
                "Синхронизация времени",
                "NTP по WiFi; если WiFi нет — время с телефона",
                "NTP"
            )
        )

        // Setup spinner adapter
        val adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_item,
            commands.map { it.title }
        )
        // The adapter lists titles in the same order as commands, so a spinner position indexes
        // commands directly; reordering one without the other would send the wrong command.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCommand.adapter = adapter

        // Set initial description
        if (commands.isNotEmpty()) {
            // Position 0 is the spinner's default selection, so its description is shown up front.
            tvDescription.text = commands[0].description
        }

        // Spinner selection listener
        spCommand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Changing the command clears the old response. A request still in flight will write
            // its result into tvResponse when it finishes, even after the selection has changed.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position >= 0 && position < commands.size) {
                    tvDescription.text = commands[position].description
                    tvResponse.text = "" // Clear previous response
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Send command button
        btnSendCommand.setOnClickListener {
            // The selection is read at click time, so the command sent is whatever the spinner
            // shows when the button is pressed.
            val selectedPosition = spCommand.selectedItemPosition
            if (selectedPosition >= 0 && selectedPosition < commands.size) {
                val selectedCommand = commands[selectedPosition]
                // Only STOP_AUTO, RBT and RLY_TEST are handled here; every other command falls
                // through to the direct send below.
                when (selectedCommand.command) {
                    "STOP_AUTO" -> {
                        confirmAndRun(
                            "Стоп всех автоматизаций?",
                            "Расписания, однократные, правила датчиков и флаги будут очищены; все розетки выключатся. WiFi/DomKakRobot/MAX не затронутся.",
                            "Да, остановить"
                        ) { sendUtilityCommand(device, selectedCommand.command, pbUtilities, tvResponse) }
                        // Returning here is what keeps STOP_AUTO from also reaching the
                        // unconditional send below; without it the command would go out before the
                        // user confirms.
                        return@setOnClickListener
                    }
                    "RBT" -> {
                        // Factory reset uses its own layout, dialog_reset_factory, instead of
                        // confirmAndRun. The command is sent only from its reset button, and
                        // cancel just dismisses.
                        val resetDialogView = activity.layoutInflater.inflate(R.layout.dialog_reset_factory, null)
                        val resetDialog = AlertDialog.Builder(activity)
                            .setView(resetDialogView)
                            .create()
                        resetDialogView.findViewById<Button>(R.id.btnReset).setOnClickListener {
                            resetDialog.dismiss()
                            sendUtilityCommand(device, selectedCommand.command, pbUtilities, tvResponse)
                        }
                        resetDialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                            resetDialog.dismiss()
                        }
                        resetDialog.show()
                        return@setOnClickListener
                    }
                    "RLY_TEST" -> {
                        confirmAndRun(
                            "Самотест розеток?",
                            "Каждая розетка по очереди переключится в обратное состояние на 1 с и вернётся в исходное. Нагрузка на линии должна быть безопасной.",
                            "Да, тест"
                        ) { sendUtilityCommand(device, selectedCommand.command, pbUtilities, tvResponse) }
                        return@setOnClickListener
                    }
                }
                sendUtilityCommand(device, selectedCommand.command, pbUtilities, tvResponse)
            }
        }

        // Close button
        btnClose.setOnClickListener {
            // Asks the host to stop waiting for any in-flight command before the dialog closes.
            host.cancelInFlightCommandWait()
            dialog.dismiss()
        }

        // Error log buttons
        btnRefreshErrorLog.setOnClickListener {
            loadErrorLog(device, pbErrorLog, tvErrorLog)
        }

        btnClearErrorLog.setOnClickListener {
            confirmAndRun(
                "Очистить журнал ошибок?",
                "Все записи журнала ошибок будут удалены. Продолжить?",
                "Да, очистить"
            ) { clearErrorLog(device, pbErrorLog, tvErrorLog) }
        }

        // The log request starts only after the dialog is shown, so every opening fetches the log
        // again rather than reusing an earlier result.
        dialog.show()

        // Load error log when dialog opens
        loadErrorLog(device, pbErrorLog, tvErrorLog)
    }

    /**
     * Reuses the dialog_clear_error_log layout for every confirmation and overrides its title,
     * message and confirm-button text. The dialog is dismissed before onConfirm runs, and cancel
     * dismisses without calling onConfirm.
     */
    private fun confirmAndRun(title: String, message: String, confirmText: String, onConfirm: () -> Unit) {
        val confirmView = activity.layoutInflater.inflate(R.layout.dialog_clear_error_log, null)
        confirmView.findViewById<TextView>(R.id.tvTitle).text = title
        confirmView.findViewById<TextView>(R.id.tvMessage).text = message
        val confirmDialog = AlertDialog.Builder(activity)
            .setView(confirmView)
            .create()
        confirmView.findViewById<Button>(R.id.btnClear).apply {
            text = confirmText
            setOnClickListener { confirmDialog.dismiss(); onConfirm() }
        }
        confirmView.findViewById<Button>(R.id.btnCancel).setOnClickListener { confirmDialog.dismiss() }
        confirmDialog.show()
    }

    private fun sendUtilityCommand(
        device: Device,
        command: String,
        pbUtilities: LinearProgressIndicator,
        tvResponse: TextView
    ) {
        // The progress bar and status text are set synchronously on the calling UI thread before
        // the coroutine starts.
        pbUtilities.visibility = android.view.View.VISIBLE
        tvResponse.text = "Отправка команды..."

        // The coroutine belongs to the host's lifecycle scope, not to the dialog, so it keeps
        // running after the dialog is dismissed and can still update its views.
        host.hostLifecycleScope.launch {
            try {
                // ECHO goes through measureLink, which returns ok, rttMs, byte counts and
                // approxBps. All other commands go through sendUtilityCommand, whose rawResponse
                // is null when no answer arrives.
                if (command == "ECHO") {
                    val r = host.utilityService.measureLink(device)
                    // The device update is applied before switching to Main, so host state
                    // reflects the exchange even if the UI part fails.
                    host.applyDeviceUpdate(device, r.device)
                    withContext(Dispatchers.Main) {
                        pbUtilities.visibility = android.view.View.GONE
                        if (r.ok) {
                            val sb = StringBuilder()
                            sb.append("Проверка связи: OK\n")
                            sb.append("RTT: ${r.rttMs} мс").appendLine()
                            sb.append("tx/rx: ${r.txBytes} / ${r.rxBytes} байт").appendLine()
                            sb.append("Оценка канала CMD: ${r.approxBps} Б/с (латентность доминирует на коротких пакетах)").appendLine()
                            tvResponse.text = sb.toString()
                            host.addLogMessage("Проверка связи: RTT=${r.rttMs} мс tx=${r.txBytes} rx=${r.rxBytes}")
                        } else {
                            // On failure rttMs is still reported, labelled as approximate, because
                            // it measures how long the call waited.
                            tvResponse.text = "Нет ответа (RTT≈${r.rttMs} мс). Проверьте DomKakRobot/сеть."
                            host.addLogMessage("Проверка связи: таймаут ≈${r.rttMs} мс")
                        }
                    }
                } else {
                    val response = host.utilityService.sendUtilityCommand(device, command)
                    host.applyDeviceUpdate(device, response.device)
                    withContext(Dispatchers.Main) {
                        pbUtilities.visibility = android.view.View.GONE
                        // A null rawResponse is reported as a timeout. Otherwise the parser
                        // formats the raw text per command, and the command also supplies the
                        // title used in the log line.
                        if (response.rawResponse != null) {
                            val formattedResponse =
                                GraphDataParser.formatUtilityResponse(response.rawResponse, command)
                            tvResponse.text = formattedResponse
                            host.addLogMessage(
                                "${GraphDataParser.utilityCommandTitle(command)}: ответ получен"
                            )
                        } else {
                            tvResponse.text = "Нет ответа от устройства"
                            host.addLogMessage(
                                "${GraphDataParser.utilityCommandTitle(command)}: таймаут ожидания ответа"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures from both the service call and response formatting, since
                // formatting also runs inside the outer try; the message text is shown to the user
                // and written to the host log.
                withContext(Dispatchers.Main) {
                    pbUtilities.visibility = android.view.View.GONE
                    tvResponse.text = "Ошибка: ${e.message}"
                    host.addLogMessage("Ошибка при выполнении команды $command: ${e.message}")
                }
            }
        }
    }

    /**
     * Called when the dialog opens and from the refresh button; the current text is replaced with
     * a loading message until the result arrives.
     */
    private fun loadErrorLog(
        device: Device,
        pbErrorLog: LinearProgressIndicator,
        tvErrorLog: TextView
    ) {
        pbErrorLog.visibility = android.view.View.VISIBLE
        tvErrorLog.text = "Загрузка журнала ошибок..."

        host.hostLifecycleScope.launch {
            try {
                val response = host.utilityService.fetchErrorLog(device)
                host.applyDeviceUpdate(device, response.device)
                withContext(Dispatchers.Main) {
                    pbErrorLog.visibility = android.view.View.GONE
                    if (response.rawResponse != null) {
                        // Parse errors are caught separately, so the raw device response is still
                        // shown under the error message instead of being lost.
                        try {
                            val formattedLog = GraphDataParser.formatErrorLog(response.rawResponse)
                            tvErrorLog.text = formattedLog
                        } catch (e: Exception) {
                            tvErrorLog.text = "Ошибка парсинга ответа: ${e.message}\n\n${response.rawResponse}"
                        }
                    } else {
                        tvErrorLog.text = "Не получен ответ от устройства"
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    pbErrorLog.visibility = android.view.View.GONE
                    tvErrorLog.text = "Ошибка загрузки журнала: ${e.message}"
                }
            }
        }
    }

    /**
     * Same structure as loadErrorLog, but it shows the confirmation message from
     * parseClearErrorLog in place of the log. The log is not fetched again afterwards, so refresh
     * is needed to see the emptied log.
     */
    private fun clearErrorLog(
        device: Device,
        pbErrorLog: LinearProgressIndicator,
        tvErrorLog: TextView
    ) {
        pbErrorLog.visibility = android.view.View.VISIBLE
        tvErrorLog.text = "Очистка журнала ошибок..."

        host.hostLifecycleScope.launch {
            try {
                val response = host.utilityService.clearErrorLog(device)
                host.applyDeviceUpdate(device, response.device)
                withContext(Dispatchers.Main) {
                    pbErrorLog.visibility = android.view.View.GONE
                    // As with loading, a null rawResponse means no reply was received. A parse
                    // failure shows the raw text together with the error.
                    if (response.rawResponse != null) {
                        try {
                            val confirmation = GraphDataParser.parseClearErrorLog(response.rawResponse)
                            tvErrorLog.text = confirmation.message
                        } catch (e: Exception) {
                            tvErrorLog.text = "Ошибка парсинга ответа: ${e.message}\n\n${response.rawResponse}"
                        }
                    } else {
                        tvErrorLog.text = "Не получен ответ от устройства"
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    pbErrorLog.visibility = android.view.View.GONE
                    tvErrorLog.text = "Ошибка очистки журнала: ${e.message}"
                }
            }
        }
    }

}
