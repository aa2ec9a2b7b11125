/*
 * Turns JSON replies from a relay device into chart series and readable Russian text. For charts,
 * parseGraphValues maps the chart kind and sensor to an archive code and finds that archive in
 * "ars". It cleans the "d" array into doubles with NaN for gaps, then reorders the values by where
 * the local clock says "now" falls in the device's ring buffer. For utility commands,
 * formatUtilityResponse checks for a failure reply first, then dispatches on the upper-cased
 * command name to one formatter per command. The object keeps no state, and every reordering reads
 * the current time through Calendar on each call.
 */
package com.example.relebot.service

import com.example.relebot.domain.dict.DeviceCmdErrorDict
import com.example.relebot.domain.dict.DeviceErrorDict
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.protocol.ProtocolFields
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object GraphDataParser {
    /**
     * Any archive value at or below this is treated as an empty slot and becomes NaN, so -9999.0
     * is a gap while -9997.0 is kept as a reading.
     */
    private const val SLOT_EMPTY_THRESHOLD = -9998.0

    /** Тип архива устройства по виду графика и датчику. */
    fun resolveGraphType(graphType: String, sensor: String): String {
        // Pairs not listed here, such as daily with hum or weekly with temp, fall through to
        // "stats", which findArchive then looks up like any other type code.
        return when {
            graphType == "hourly" && sensor == "temp" -> "ht"
            graphType == "hourly" && sensor == "hum" -> "hh"
            graphType == "hourly" && sensor == "light" -> "hl"
            graphType == "daily" && sensor == "temp" -> "dt"
            graphType == "weekly" && sensor == "hum" -> "wh"
            graphType == "monthly" && sensor == "temp" -> "mt"
            graphType == "monthly" && sensor == "hum" -> "mh"
            // Годовой диапазон берётся из месячного архива
            graphType == "yearly" && sensor == "temp" -> "mt"
            graphType == "yearly" && sensor == "hum" -> "mh"
            else -> "stats"
        }
    }

    /**
     * Scans "ars" in order and returns the first object whose "ty" equals type, so a duplicate
     * type later in the array is never seen. Non-object entries are skipped, and null means either
     * no "ars" array or no match.
     */
    fun findArchive(json: JSONObject, type: String): JSONObject? {
        val arr = json.optJSONArray("ars") ?: return null
        for (i in 0 until arr.length()) {
            val ar = arr.optJSONObject(i) ?: continue
            if (ar.optString("ty") == type) return ar
        }
        return null
    }

    fun parseArchiveDataArray(dataArray: JSONArray): List<Double> {
        val out = ArrayList<Double>(dataArray.length())
        for (i in 0 until dataArray.length()) {
            // Entries that are not numbers read as NaN through the default, so the output has
            // exactly one value per input slot and slot positions survive for the reordering in
            // transformGraphValues.
            val v = dataArray.optDouble(i, Double.NaN)
            out.add(
                when {
                    v.isNaN() -> Double.NaN
                    v.isInfinite() -> Double.NaN
                    v <= SLOT_EMPTY_THRESHOLD -> Double.NaN
                    else -> v
                },
            )
        }
        return out
    }

    /**
     * Returns null for a "failed" status, a missing archive, or a missing or empty "d" array.
     * Malformed response text makes the JSONObject constructor throw JSONException, which this
     * method does not catch.
     */
    fun parseGraphValues(response: String, graphType: String, sensor: String): List<Double>? {
        val type = resolveGraphType(graphType, sensor)
        val json = JSONObject(response)
        if (json.optString("status") == "failed") return null
        val archive = findArchive(json, type) ?: return null
        val dataArray = archive.optJSONArray("d") ?: return null
        if (dataArray.length() == 0) return null
        val raw = parseArchiveDataArray(dataArray)
        return transformGraphValues(raw, graphType)
    }

    fun transformGraphValues(rawValues: List<Double>, graphType: String): List<Double> {
        return when (graphType) {
            "hourly" -> {
                // Кольцо из 24 слотов раскладывается по циферблату от текущего часа
                remapHourlyRollingToClockDial(rawValues)
            }
            "weekly" -> {
                // Treats the first 52 values as a weekly ring, and anything past index 51 is
                // dropped. backIndex simplifies to (weekNum + 1 + i) % 52; in week 10 weekNum is
                // 9, so i=0 reads slot 10 and i=51 reads slot 9, which puts the current week last.
                if (rawValues.size >= 52) {
                    val weekNum = (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) - 1) % 52
                    val reordered = mutableListOf<Double>()
                    for (i in 0 until 52) {
                        val backIndex = (weekNum - 51 + i + 52) % 52
                        reordered.add(rawValues[backIndex])
                    }
                    reordered
                } else {
                    rawValues
                }
            }
            "yearly" -> {
                // Treats the data as ten 12-month blocks indexed by the last digit of the year. If
                // the year ends in 5, i=0 gives block 6 and i=9 gives block 5, so the current year
                // comes last. With at least 120 values, backYear*12 is at most 108, so coerceIn
                // never alters the index and the result always has 120 values.
                if (rawValues.size >= 120) {
                    val yearNum = Calendar.getInstance().get(Calendar.YEAR)
                    val reordered = mutableListOf<Double>()
                    for (i in 0 until 10) {
                        val backYear = (yearNum - 9 + i) % 10
                        val backIndex = (backYear * 12).coerceIn(0, rawValues.size - 12)
                        val yearSlice =
                            rawValues.subList(backIndex, (backIndex + 12).coerceAtMost(rawValues.size))
                        reordered.addAll(yearSlice)
                    }
                    reordered
                } else {
                    rawValues
                }
            }
            "monthly" -> {
                // Builds a 12-month window that ends at the current month out of a 120-slot ring
                // laid out as (year digit * 12 + month).
                if (rawValues.size >= 120) {
                    val cal = Calendar.getInstance()
                    var yearNum = cal.get(Calendar.YEAR)
                    // Calendar.MONTH is zero-based. For January to November, monthNum becomes
                    // month+2 in the previous year. For December, month-10 is 1, so the window is
                    // January to December of the current year.
                    val month = cal.get(Calendar.MONTH)
                    var monthNum = month - 10
                    if (monthNum <= 0) {
                        monthNum = month + 2
                        yearNum--
                    }
                    // The % operator binds before *, so this is (yearNum % 10) * 12. In June
                    // (month 5) of a year ending in 4, monthNum is 7 in the year ending in 3, so
                    // startIdx is 42 and the window reads slots 42 to 53, July through June.
                    val startIdx = yearNum % 10 * 12 + (monthNum - 1)
                    val window = mutableListOf<Double>()
                    for (i in 0 until 12) {
                        // The modulo wraps from the block for year digit 9 back to digit 0.
                        val idx = (i + startIdx) % 120
                        window.add(rawValues[idx])
                    }
                    window
                } else {
                    // With fewer than 12 values, both takeLast and take return the whole list, so
                    // a short list comes back as it is.
                    val last12 = rawValues.takeLast(12)
                    if (last12.size >= 12) last12 else rawValues.take(12)
                }
            }
            else -> rawValues
        }
    }

    /**
     * Concatenates pages in the given order. A single page is returned as the same list instance,
     * not a copy.
     */
    fun mergeArchivePages(pages: List<List<Double>>): List<Double> {
        if (pages.isEmpty()) return emptyList()
        if (pages.size == 1) return pages.first()
        return pages.flatten()
    }

    /**
     * Кольцо 24 слота: слот кольца s соответствует часу в локальном 24ч ( (сейчас - 23 + s) % 24 ).
     */
    fun remapHourlyRollingToClockDial(rolling: List<Double>): List<Double> {
        // Any ring that is not exactly 24 slots is passed through unchanged. The hour comes from
        // Calendar in the default time zone; the Locale affects only week rules, not the hour.
        if (rolling.size != 24) return rolling
        val cal = Calendar.getInstance(Locale.getDefault())
        val hourNow = cal.get(Calendar.HOUR_OF_DAY)
        val dial = MutableList(24) { Double.NaN }
        for (slot in 0 until 24) {
            val v = rolling[slot]
            // Empty or invalid slots are skipped, so their clock hours stay NaN in the dial.
            if (v.isNaN() || v.isInfinite() || v <= SLOT_EMPTY_THRESHOLD) continue
            // Slot 23 is the current hour. At 14:00, slot 23 goes to hour 14 and slot 0 to hour
            // 15, which is the oldest reading, from the previous day.
            val clockHour = (hourNow - (23 - slot) + 24) % 24
            dial[clockHour] = v
        }
        return dial
    }

    /**
     * Matching ignores case, and an unknown command is shown in upper case as its own title.
     */
    fun utilityCommandTitle(command: String): String = when (command.uppercase(Locale.ROOT)) {
        "NSCHED" -> "Ближайшее расписание"
        "RLY_TEST" -> "Самотест розеток"
        "EC" -> "Очистка журнала ошибок"
        "PN" -> "Информация о модуле"
        "NTP" -> "Синхронизация времени"
        "RBT" -> "Сброс к заводским"
        "RST" -> "Перезагрузка модуля"
        "ECHO" -> "Проверка связи"
        "LIVE" -> "Состояние датчиков"
        "STOP_AUTO" -> "Стоп автоматизации"
        else -> command.uppercase(Locale.ROOT)
    }

    /**
     * Any exception, including one from malformed JSON or from a formatter, makes the method
     * return the raw response text.
     */
    fun formatUtilityResponse(response: String, command: String): String {
        return try {
            val json = JSONObject(response)
            // A reply counts as failed on status "failed" or on any non-blank "error", even if
            // other fields report success.
            if (json.optString("status") == "failed" || json.optString("error", "").isNotBlank()) {
                return formatFailedUtility(json, command)
            }
            when (command.uppercase(Locale.ROOT)) {
                "NTP" -> formatNtpUtilityResponse(json)
                "PN" -> formatPnUtilityResponse(json)
                "NSCHED" -> formatNschedUtilityResponse(json)
                "LIVE" -> formatLiveUtilityResponse(json)
                "RLY_TEST", "RBT", "RST", "STOP_AUTO" -> formatRwActionUtilityResponse(json, command)
                else -> formatGenericUtilityResponse(json, command)
            }
        } catch (e: Exception) {
            response
        }
    }

    private fun formatFailedUtility(json: JSONObject, command: String): String {
        // When "error" is blank, the code is taken from DeviceResponseParser.errorText applied to
        // the re-serialized JSON.
        val code = json.optString("error", "")
            .ifBlank { DeviceResponseParser.errorText(json.toString()) }
        // rc is passed only when the key is present; otherwise the dictionary gets null instead of
        // a default of 0.
        val rc = if (json.has("rc")) json.optInt("rc") else null
        val title = utilityCommandTitle(command)
        val text = DeviceCmdErrorDict.text(code, rc)
        return "$title: ошибка — $text"
    }

    private fun formatNtpUtilityResponse(json: JSONObject): String {
        val sb = StringBuilder()
        val epoch = ProtocolFields.optEpoch(json)
        val time = ProtocolFields.optDateTime(json)
        val src = json.optString("src", "")
        // Reports a missing time only when there is no positive epoch, no date-time string and no
        // ok flag. Any one of them is enough to report success.
        if (epoch <= 0L && time.isBlank() && !ProtocolFields.optOk(json)) {
            sb.append("Синхронизация времени: ответ получен, но время в ответе не указано.\n")
            return sb.toString().trim()
        }
        // A "src" of "epoch" marks a time set from the phone clock, not from a network sync.
        if (src == "epoch") {
            sb.append("Время выставлено по часам телефона (NTP через WiFi недоступен).")
        } else {
            sb.append("Синхронизация времени выполнена.")
        }
        sb.append('\n')
        if (time.isNotBlank()) {
            sb.append("Время на устройстве: $time").append('\n')
        }
        if (epoch > 0) {
            sb.append("Unix-время (epoch): $epoch").append('\n')
        }
        return sb.toString().trim()
    }

    private fun formatRwActionUtilityResponse(json: JSONObject, command: String): String {
        val title = utilityCommandTitle(command)
        // Every branch except RBT returns fixed text whatever the reply holds; only RBT reads the
        // ok flag and error code.
        return when (command.uppercase(Locale.ROOT)) {
            "RLY_TEST" -> "$title: самотест выполнен, состояния восстановлены"
            "RBT" -> {
                if (ProtocolFields.optOk(json)) {
                    "$title: сброс настроек через 10 сек."
                } else {
                    "$title: ${DeviceCmdErrorDict.text(json.optString("error"))}"
                }
            }
            "RST" -> "$title: перезагрузка через 5 сек."
            "STOP_AUTO" -> "$title: автоматизация сброшена, все розетки ВЫКЛ"
            else -> "$title: выполнено"
        }
    }

    private fun formatPnUtilityResponse(json: JSONObject): String {
        val sb = StringBuilder()
        sb.append("Информация о модуле").append('\n')
        val fw = json.optString("fw", "").ifBlank { json.optString("ver", "") }
        if (fw.isNotBlank()) sb.append("ПО: $fw").append('\n')
        val prot = json.optString("prot_v", "")
        if (prot.isNotBlank()) sb.append("Протокол: $prot").append('\n')
        val reboot = json.optString("reset_reason", "").ifBlank { json.optString("reboot", "") }
        if (reboot.isNotBlank()) sb.append("Сброс: $reboot").append('\n')
        val conn = json.optString("conn", "").ifBlank { "—" }
        val mqttOk = json.optInt("mqtt_ok", -1)
        val mqttUsers = json.optInt("mu", -1)
        val domText = when {
            // Shows "ok/users" when both counters are present, only the ok count when "mu" is
            // missing, and a dash when "mqtt_ok" is missing.
            mqttOk >= 0 && mqttUsers >= 0 -> "$mqttOk/$mqttUsers"
            mqttOk >= 0 -> "$mqttOk"
            else -> "—"
        }
        val rssi = if (json.has("wifi_rssi")) "${json.optInt("wifi_rssi")}" else "—"
        val maxU = json.optInt("max_u", -1).let { if (it >= 0) "$it" else "—" }
        // This line is appended on every call, with a dash for each missing value.
        sb.append("Связь: conn=$conn DomKakRobot=$domText rssi=$rssi MAX=$maxU").append('\n')
        if (json.has("rtc_ok")) {
            sb.append("RTC DS3231: ${if (json.optInt("rtc_ok") == 1) "OK" else "нет"}" +
                if (json.optInt("rtc_swap") == 1) " (SDA↔SCL)" else "")
                .append('\n')
        }
        if (json.has("pcf_ok")) {
            if (json.optInt("pcf_ok") == 1) {
                sb.append("PCF8574: OK${if (json.optInt("pcf_swap") == 1) " (SDA↔SCL)" else ""}")
                    .append('\n')
            } else {
                sb.append("PCF8574: нет ответа").append('\n')
            }
        }
        // The hardware line appears only if hw_t, hw_i or hw_p exists. hw_h, hw_l, hw_d, ts or iu
        // alone do not trigger it, though they are listed once it does.
        if (json.has("hw_t") || json.has("hw_i") || json.has("hw_p")) {
            val hw = buildList {
                if (json.has("hw_t")) add("T=${hwStatus(json.optInt("hw_t"))}")
                if (json.has("hw_h")) add("H=${hwStatus(json.optInt("hw_h"))}")
                if (json.has("hw_l")) add("E=${hwStatus(json.optInt("hw_l"))}")
                if (json.has("hw_d")) add("M=${hwStatus(json.optInt("hw_d"))}")
                if (json.has("hw_i")) add("IR=${hwStatus(json.optInt("hw_i"))}")
                if (json.has("hw_p")) add("OLED=${hwStatus(json.optInt("hw_p"))}")
                if (json.has("ts")) add("src=${json.optInt("ts")}")
                if (json.has("iu")) add("ir_use=${json.optInt("iu")}")
            }
            sb.append("Железо: ${hw.joinToString(" ")}").append('\n')
        }
        when {
            // A chip temperature takes precedence, and the free-form "temp" string is shown only
            // when "chip_temp" is absent.
            json.has("chip_temp") -> sb.append("Темп. чипа: ${json.optInt("chip_temp")}°C").append('\n')
            else -> {
                val temp = json.optString("temp", "")
                if (temp.isNotBlank()) sb.append("Температура: $temp").append('\n')
            }
        }
        if (json.has("free_heap")) sb.append("Free heap: ${json.optInt("free_heap")}").append('\n')
        when {
            // A numeric "frag" is shown as a percent; any other value is printed as its string
            // form under a different label.
            json.has("frag") && json.opt("frag") is Number -> {
                sb.append("Фрагментация: ${json.optInt("frag")}%").append('\n')
            }
            else -> {
                val frag = json.optString("frag", "")
                if (frag.isNotBlank()) sb.append("Фрагментация памяти: $frag").append('\n')
            }
        }
        if (json.has("uptime_s")) sb.append("Uptime: ${json.optLong("uptime_s")} с").append('\n')
        if (json.has("errors_count")) sb.append("Ошибок в журнале: ${json.optInt("errors_count")}").append('\n')
        val timeLine = json.optString("time", "")
        if (timeLine.isNotBlank()) sb.append("Время: $timeLine").append('\n')
        if (sb.length <= 20) {
            sb.append(json.toString())
        }
        return sb.toString().trim()
    }

    /**
     * Only the value 1 counts as present, so 0, 2 or a missing value read as "нет".
     */
    private fun hwStatus(v: Int) = if (v == 1) "есть" else "нет"

    private fun formatLiveUtilityResponse(json: JSONObject): String {
        val sb = StringBuilder()
        sb.append("Состояние датчиков").append('\n')
        val temp = json.opt("t")
        val hum = json.opt("h")
        val light = json.opt("l")
        // opt returns null only for absent keys, and values are printed through their own string
        // form without number formatting.
        if (temp != null) sb.append("Температура: $temp °C").append('\n')
        if (hum != null) sb.append("Влажность: $hum %").append('\n')
        if (light != null) sb.append("Освещённость: $light Lx").append('\n')
        // Outlet i is labelled P(i+1), and only the value 1 reads as ВКЛ.
        json.optJSONArray("roz")?.let { arr ->
            sb.append("Розетки: ")
            sb.append((0 until arr.length()).joinToString(" ") { i ->
                "P${i + 1}=${if (arr.optInt(i) == 1) "ВКЛ" else "ВЫКЛ"}"
            })
            sb.append('\n')
        }
        // The header plus its newline is 19 characters, so a length of 19 or less means no sensor
        // or outlet line was added and the raw JSON is appended instead.
        if (sb.length <= 19) sb.append(json.toString())
        return sb.toString().trim()
    }

    private fun formatNschedUtilityResponse(json: JSONObject): String {
        val sb = StringBuilder("Ближайшее расписание").append('\n')
        val next = json.optJSONArray("next")
        if (next == null || next.length() == 0) {
            sb.append("Нет ближайших периодов").append('\n')
            return sb.toString().trim()
        }
        for (i in 0 until next.length()) {
            // Entries that are not objects are skipped, but a missing "ch" still falls back to the
            // entry's position plus one.
            val item = next.optJSONObject(i) ?: continue
            val ch = item.optInt("ch", i + 1)
            val kindRaw = item.optString("kind")
            // Unknown kinds are shown exactly as the device sent them.
            val kind = when (kindRaw) {
                "rasp" -> "расп."
                "odn" -> "одн."
                else -> item.optString("kind")
            }
            val start = item.optInt("start", 0)
            val end = item.optInt("end", 0)
            // start and end are HHMM integers: 1730 splits into 17 and 30 and prints as 17:30,
            // while a missing value prints as 00:00.
            val sh = start / 100
            val sm = start % 100
            val eh = end / 100
            val em = end % 100
            sb.append(
                "P$ch $kind ${String.format("%02d", sh)}:${String.format("%02d", sm)}-" +
                    "${String.format("%02d", eh)}:${String.format("%02d", em)}",
            ).append('\n')
        }
        return sb.toString().trim()
    }

    private fun formatGenericUtilityResponse(json: JSONObject, command: String): String {
        val sb = StringBuilder()
        sb.append("Команда: ${utilityCommandTitle(command)}").append('\n')
        val name = json.optString("name", "")
        if (name.isNotBlank()) sb.append("Устройство: $name").append('\n')
        val action = json.optString("action", "")
        if (action.isNotBlank()) sb.append("Действие: $action").append('\n')
        if (ProtocolFields.optOk(json)) sb.append("Статус: OK").append('\n')
        // A reply with too little content is replaced by its raw JSON. For ECHO with only an ok
        // flag, the header "Команда: Проверка связи" and newline make 24 characters, and "Статус:
        // OK" with its newline brings the total to 35. That is not above 40, so the raw JSON is
        // shown.
        if (sb.length <= 40) {
            sb.clear()
            sb.append(json.toString())
        }
        return sb.toString().trim().ifBlank { json.toString() }
    }

    fun formatErrorLog(response: String): String {
        // Malformed JSON throws here, because nothing in this method catches it.
        val json = JSONObject(response)
        val errors = ProtocolFields.optErrorsArray(json)
        val errCount = ProtocolFields.optErrorCount(json)
        val empty = "Журнал ошибок пуст"
        if (errCount <= 0 || errors == null || errors.length() == 0) return empty

        val sb = StringBuilder()
        // Lists at most the smaller of the reported count and the array length. getJSONObject
        // throws if an entry within that range is not an object.
        for (i in 0 until minOf(errCount, errors.length())) {
            val item = errors.getJSONObject(i)
            val code = item.optInt("code", -1)
            // Codes the dictionary marks as not displayable are dropped without leaving a
            // placeholder line.
            if (!DeviceErrorDict.isDisplayable(code)) continue
            val msg = DeviceErrorDict.text(code)
            // A ready-made "time" string wins. Otherwise, if any of d, h or m is present, the
            // missing parts default to 0 before formatting.
            val timeStr = item.optString("time", "").ifBlank {
                if (item.has("d") || item.has("h") || item.has("m")) {
                    DeviceErrorDict.formatTime(
                        item.optInt("d", 0),
                        item.optInt("h", 0),
                        item.optInt("m", 0),
                    )
                } else ""
            }
            if (timeStr.isNotBlank()) {
                sb.appendLine("[$timeStr] Код $code: $msg")
            } else {
                sb.appendLine("Код $code: $msg")
            }
        }
        // If every entry was filtered out, the result falls back to the empty-log message.
        return sb.toString().trim().ifBlank { empty }
    }

    /** Разбор ответа на очистку журнала ошибок (EC). */
    fun parseClearErrorLog(response: String): ClearErrorLogResult {
        val json = JSONObject(response)
        var message = "Журнал ошибок очищен"
        // On a reply that is not ok, the message prefers the dictionary text for "error", then the
        // device's own msg. If both are blank, it keeps the success text.
        if (!ProtocolFields.optOk(json)) {
            val err = json.optString("error")
            message = when {
                err.isNotBlank() -> DeviceCmdErrorDict.text(json.optString("error"))
                ProtocolFields.optMsg(json).isNotBlank() -> ProtocolFields.optMsg(json)
                else -> message
            }
        }
        // reloadAfterDelay is false on every path.
        return ClearErrorLogResult(message, reloadAfterDelay = false)
    }

    /**
     * Carries the text to show and a flag for scheduling a reload; parseClearErrorLog always sets
     * the flag to false.
     */
    data class ClearErrorLogResult(
        val message: String,
        val reloadAfterDelay: Boolean,
    )
}
