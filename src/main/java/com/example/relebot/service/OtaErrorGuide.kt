/*
 * Turns raw OTA failure text from an ESP8266 device, plus an optional HTTP status, into an
 * Explained with a title, explanation, fix and retry/reboot flags. explain checks in a fixed
 * order: a numeric code from extractErrorCode, then keywords in the lowercased text, then the HTTP
 * status, then any non-blank text, and finally a generic fallback. Keyword matches that correspond
 * to a known code call explainByCode, which feeds a synthetic "ERROR[n]:" string back into explain
 * so those cases reuse the code table. explainArmFailed is a fixed result for when the OTA
 * endpoint could not be opened.
 */
package com.example.relebot.service

import java.util.Locale

/**
 * Эвристики по ответам ESP8266 при OTA и типичным сбоям HTTP OTA.
 */
object OtaErrorGuide {

    /**
     * Result of one diagnosis. errorCode is set only for results from the numeric code table. The
     * two flags are independent, and some results (codes 4, 8–10, 12) set both to false.
     */
    data class Explained(
        val title: String,
        val explanation: String,
        val fix: String,
        val canRetryWithoutReboot: Boolean,
        val requiresReboot: Boolean,
        val errorCode: Int? = null
    ) {
        /**
         * Joins the parts with blank lines and puts a fixed "what to do" heading before the fix.
         * canRetryWithoutReboot, requiresReboot and errorCode are left out of the text.
         */
        fun toUserMessage(): String = buildString {
            append(title)
            append("\n\n")
            append(explanation)
            append("\n\nЧто сделать:\n")
            append(fix)
        }
    }

    /**
     * The first branch that matches returns. A code from 1 to 12 wins over any keyword: "ERROR[4]:
     * Not Enough Space, timeout" returns the code-4 result. httpCode is used only when neither a
     * code nor a keyword matched.
     */
    fun explain(raw: String, httpCode: Int? = null): Explained {
        val text = raw.trim()
        // Locale.ROOT keeps the lowercasing independent of the device locale, so keyword matching
        // gives the same result everywhere.
        val lower = text.lowercase(Locale.ROOT)
        // The code is read from the trimmed original text, not from the lowercased copy. The
        // regexes ignore case anyway.
        val code = extractErrorCode(text)

        // A null code, 0, or any number above 12 matches no branch and falls through to the
        // keyword checks.
        when (code) {
            1 -> return Explained(
                title = "Ошибка записи во flash (1)",
                explanation = "Устройство не смогло записать кусок прошивки в память.",
                fix = "Сделайте ребут, подойдите ближе к роутеру и повторите одну заливку.",
                canRetryWithoutReboot = false,
                requiresReboot = true,
                errorCode = 1
            )
            2 -> return Explained(
                title = "Ошибка стирания flash (2)",
                explanation = "Не удалось подготовить область flash под новую прошивку.",
                fix = "Ребут устройства. Если повторяется — прошейте по USB/Serial.",
                canRetryWithoutReboot = false,
                requiresReboot = true,
                errorCode = 2
            )
            3 -> return Explained(
                title = "Ошибка чтения flash (3)",
                explanation = "Сбой чтения flash во время обновления.",
                fix = "Ребут и повтор. При повторе — проверка питания и flash-чипа.",
                canRetryWithoutReboot = false,
                requiresReboot = true,
                errorCode = 3
            )
            4 -> return Explained(
                title = "Не хватает места под OTA (4)",
                explanation = "Файл .bin больше свободного места под обновление (нужно место примерно под два образа).",
                fix = "Проверьте, что выбран правильный .bin для этой платы и схема flash в Arduino (достаточно места под OTA). Уменьшите прошивку или смените Flash Size.",
                canRetryWithoutReboot = false,
                requiresReboot = false,
                errorCode = 4
            )
            5 -> return Explained(
                title = "Неверный размер файла (5)",
                explanation = "Размер образа не совпал с ожидаемым.",
                fix = "Выберите другой .bin (полный образ sketch, не SPIFFS).",
                canRetryWithoutReboot = true,
                requiresReboot = false,
                errorCode = 5
            )
            6 -> return Explained(
                title = "Обрыв потока загрузки (6)",
                explanation = "Передача файла прервалась по таймауту.",
                fix = "Повторите заливку при устойчивом Wi‑Fi; не сворачивайте приложение.",
                canRetryWithoutReboot = true,
                requiresReboot = false,
                errorCode = 6
            )
            7 -> return Explained(
                title = "Проверка MD5 не прошла (7)",
                explanation = "Файл дошёл повреждённым или это не тот образ.",
                fix = "Скачайте/соберите .bin заново и залейте ещё раз.",
                canRetryWithoutReboot = true,
                requiresReboot = false,
                errorCode = 7
            )
            // Codes 8 and 9 share one result. The title and errorCode echo whichever of the two
            // was found.
            8, 9 -> return Explained(
                title = "Неверная конфигурация flash ($code)",
                explanation = "В прошивке указан размер flash, который не совпадает с чипом на плате.",
                fix = "В Arduino IDE выберите Flash Size под вашу плату и пересоберите .bin.",
                canRetryWithoutReboot = false,
                requiresReboot = false,
                errorCode = code
            )
            10 -> return Explained(
                title = "Файл не похож на прошивку ESP (10)",
                explanation = "В начале файла нет сигнатуры 0xE9 — это не sketch .bin.",
                fix = "Выберите файл прошивки проекта (не SPIFFS, не случайный файл).",
                canRetryWithoutReboot = true,
                requiresReboot = false,
                errorCode = 10
            )
            11 -> return Explained(
                title = "Нужен ребут устройства (11)",
                explanation = "ESP8266 в неверном состоянии загрузки (часто после неудачной OTA или прошивки по UART). Повтор без ребута обычно бесполезен.",
                fix = "Снимите питание на 5–10 с (или Reset). Дождитесь выхода в сеть. Затем одна заливка: не делайте несколько попыток подряд без ребута.",
                canRetryWithoutReboot = false,
                requiresReboot = true,
                errorCode = 11
            )
            12 -> return Explained(
                title = "Подпись прошивки не принята (12)",
                explanation = "Устройство проверяет подпись образа и отклонило файл.",
                fix = "Нужен подписанный .bin для этой прошивки или отключение проверки подписи в сборке.",
                canRetryWithoutReboot = false,
                requiresReboot = false,
                errorCode = 12
            )
        }

        when {
            // Match order matters. Text containing both "gpio0" and "md5" is reported as code 11
            // because the reboot check runs first.
            lower.contains("bootstrap") || lower.contains("bootstrapping") || lower.contains("gpio0") ||
                lower.contains("need reboot") ->
                return explainByCode(11)
            lower.contains("not enough space") || lower.contains("no space") ->
                return explainByCode(4)
            lower.contains("magic") || lower.contains("0xe9") ->
                return explainByCode(10)
            lower.contains("md5") ->
                return explainByCode(7)
            lower.contains("aborted") ->
                return Explained(
                    title = "Заливка прервана",
                    explanation = "Передача оборвалась до конца.",
                    fix = "Повторите при стабильном Wi‑Fi. Если ARM потом не проходит — сделайте ребут.",
                    canRetryWithoutReboot = true,
                    requiresReboot = false
                )
            // && binds tighter than ||, so the last term needs both "connection" and a word
            // containing "refus" in the text. This branch is the only keyword result that requires
            // a reboot.
            lower.contains("timeout") || lower.contains("timed out") ||
                lower.contains("failed to connect") || lower.contains("econnrefused") ||
                lower.contains("connection") && lower.contains("refus") ->
                return Explained(
                    title = "Нет связи с HTTP OTA",
                    explanation = "Телефон не достучался до http://IP/update (OTA не открыто, другой IP или устройство зависло).",
                    fix = "Проверьте ту же Wi‑Fi. Если только что была ошибка заливки — ребут устройства, затем снова обновление из приложения.",
                    canRetryWithoutReboot = false,
                    requiresReboot = true
                )
        }

        // Only non-2xx statuses get here. For 503 the result is retryable without reboot. For 401
        // or 404 it requires a reboot. Other 4xx codes set both flags to false. The explanation is
        // the first 180 characters of the text, or a fixed line if the text is blank.
        if (httpCode != null && httpCode !in 200..299) {
            return Explained(
                title = "HTTP $httpCode",
                explanation = text.take(180).ifBlank { "Сервер обновления вернул ошибку." },
                fix = "Повторите. При повторе — ребут устройства и проверка сети.",
                canRetryWithoutReboot = httpCode in 500..599,
                requiresReboot = httpCode == 401 || httpCode == 404
            )
        }

        // Covers any non-blank text that nothing above recognised, including text that arrived
        // with a 2xx status or no status. It is shown truncated to 220 characters.
        if (text.isNotBlank()) {
            return Explained(
                title = "Заливка отклонена",
                explanation = text.take(220),
                fix = "Повторите одну заливку. Если ошибка та же — ребут устройства.",
                canRetryWithoutReboot = true,
                requiresReboot = false
            )
        }

        // Reached only when the text is blank and httpCode is null or in the 2xx range.
        return Explained(
            title = "Неизвестная ошибка OTA",
            explanation = "Устройство не приняло прошивку без понятного текста ошибки.",
            fix = "Ребут устройства и повтор. Смотрите журнал в приложении.",
            canRetryWithoutReboot = false,
            requiresReboot = true
        )
    }

    /**
     * Does not inspect any input and always returns the same reboot-required result.
     */
    fun explainArmFailed(): Explained =
        Explained(
            title = "Не удалось открыть OTA (ARM)",
            explanation = "Команда UDP/API на включение HTTP /update не прошла. Часто после сбоя заливки UDP на устройстве «глухой», пока не сделают ребут.",
            fix = "Снимите питание на 5–10 с. Дождитесь появления в сети. Затем снова «Прошивка из файла».",
            canRetryWithoutReboot = false,
            requiresReboot = true
        )

    /**
     * For example, explainByCode(7) builds "ERROR[7]:". The first regex in extractErrorCode reads
     * 7 from it, and the code-7 branch answers, so keyword and code results stay identical.
     */
    private fun explainByCode(code: Int): Explained = explain("ERROR[$code]:")

    /**
     * Returns the number from the first pattern that matches anywhere in raw. Later patterns are
     * tried only when the earlier ones find nothing. "ERROR[11]" is read by the first pattern, and
     * "Error 5" by the second.
     */
    fun extractErrorCode(raw: String): Int? {
        // The patterns are compiled again on every call, so each call builds three Regex objects.
        listOf(
            Regex("""ERROR\s*\[\s*(\d+)\s*]""", RegexOption.IGNORE_CASE),
            Regex("""error\s*(\d+)""", RegexOption.IGNORE_CASE),
            Regex("""\berror\s*[:=]\s*(\d+)""", RegexOption.IGNORE_CASE)
        ).forEach { re ->
            val m = re.find(raw) ?: return@forEach
            // If the digits do not fit in an Int, this returns null right away and the remaining
            // patterns are not tried.
            return m.groupValues[1].toIntOrNull()
        }
        // Returned when none of the three patterns matched. explain then moves on to its keyword
        // checks.
        return null
    }
}
