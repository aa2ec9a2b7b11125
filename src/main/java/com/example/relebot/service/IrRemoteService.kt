package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandExecutor
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.dict.DeviceCmdErrorDict
import com.example.relebot.domain.parser.DeviceResponseParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ИК-пульт: коды кнопок 1–4 (`irc`), чтение блока `ir` (RRR), запись (WW) и считывание кода с пульта.
 */
class IrRemoteService(
    private val runner: DeviceCommandRunner,
    private val commandExecutor: CommandExecutor,
    private val logger: CommandLogger
) {
    /** RRR `ir` — сохранённые коды по номеру кнопки. */
    suspend fun requestIRR(device: Device): CommandResult<Map<Int, String>> = withContext(Dispatchers.IO) {
        try {
            val res = runner.execute(device, CommandFactory.rrrCommand(device, listOf("ir")))
            val raw = res.rawResponse ?: return@withContext CommandResult(null, null, device)
            logger.logReceived(device.name, device.ip, raw)
            val irc = JSONObject(raw).optJSONObject("irc") ?: return@withContext CommandResult(null, raw, res.device)
            val codes = irc.keys().asSequence()
                .mapNotNull { key -> key.toIntOrNull()?.let { it to irc.optString(key) } }
                .filter { it.second.isNotBlank() }
                .toMap()
            CommandResult(codes, raw, res.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка чтения ИК-кодов: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /** WW `irc` — только коды, отличающиеся от [baseline]. */
    suspend fun sendIRW(
        device: Device,
        codes: Map<Int, String>,
        baseline: Map<Int, String>? = null
    ): CommandResult<Boolean> = withContext(Dispatchers.IO) {
        val changed = codes.filter { (button, code) -> baseline?.get(button) != code }
        if (changed.isEmpty()) return@withContext CommandResult(true, null, device)
        try {
            val irc = JSONObject()
            changed.forEach { (button, code) -> irc.put(button.toString(), code) }
            val res = runner.execute(device, CommandFactory.wwCommand(device, JSONObject().put("irc", irc)))
            val ok = DeviceResponseParser.isWriteSuccess(res.rawResponse)
            if (ok) {
                logger.logReceived(device.name, device.ip, res.rawResponse!!)
            } else if (res.rawResponse != null) {
                logger.logError(device.name, device.ip, "WW (ИК): ${DeviceResponseParser.errorText(res.rawResponse)}")
            } else {
                logger.logError(device.name, device.ip, "Таймаут ожидания ответа WW (ИК)")
            }
            CommandResult(ok, res.rawResponse, res.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка записи ИК-кодов: ${e.message}")
            CommandResult(false, null, device)
        }
    }

    /**
     * Считывание кода с пульта: RRR `ir` с `ir.read`; устройство ждёт нажатия кнопки пульта,
     * поэтому таймаут долгий и запрос не объединяется с обычным чтением `ir`.
     */
    suspend fun readIrCodeFromRemote(device: Device): CommandResult<String> = withContext(Dispatchers.IO) {
        try {
            val command = CommandFactory.rrrCommand(device, listOf("ir"), irRead = true)
            val res = runner.execute(
                device,
                command,
                timeoutMs = CommandExecutor.IR_READ_TIMEOUT_MS,
                useSingleFlight = false
            )
            res.rawResponse?.let { logger.logReceived(device.name, device.ip, it) }
                ?: logger.logError(device.name, device.ip, "Таймаут ожидания сигнала с пульта")
            res
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка считывания ИК-кода: ${e.message}")
            CommandResult(null, null, device)
        }
    }

    /**
     * Код из ответа устройства: `irc[targetButton]`, а для ответа считывания (`read`) —
     * код под номером кнопки, в которую устройство его считало (`ch`).
     */
    fun parseIrCodeFromResponse(response: String, targetButton: Int): String? {
        val json = JSONObject(response)
        val irc = json.optJSONObject("irc") ?: return null
        irc.optString(targetButton.toString()).takeIf { it.isNotBlank() }?.let { return it }
        if (json.optInt("read", 0) != 1) return null
        return irc.optString(json.optInt("ch", 0).toString()).takeIf { it.isNotBlank() }
    }

    /** Текст ошибки устройства для пользователя. */
    fun formatIrDeviceError(error: String): String = when (error) {
        "ir_disabled" -> "ИК-приёмник отключён в настройках устройства"
        else -> DeviceCmdErrorDict.text(error)
    }
}
