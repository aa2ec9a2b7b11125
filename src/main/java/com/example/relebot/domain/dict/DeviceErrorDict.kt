/*
 * Turns numeric device fault codes into Russian display text and formats weekday timestamps. Codes
 * index TEXTS directly, while EMPTY_SLOT and RESERVED_HEAP_FRAG render as empty strings and are
 * not displayable.
 */
package com.example.relebot.domain.dict

object DeviceErrorDict {
    const val EMPTY_SLOT = 0xFF
    const val RESERVED_HEAP_FRAG = 0x0F

    // Indexed by device fault code
    private val TEXTS = arrayOf(
        "Ошибка WiFi",
        "Таймаут датчика",
        "Ошибка чтения датчика",
        "Ошибка записи EEPROM",
        "Зарезервированная ошибка канала",
        "Таймаут NTP",
        "Неизвестная команда",
        "Ошибка переключения реле",
        "Время без якоря: нет доступного RTC/NTP",
        "Ошибка точки доступа WiFi",
        "Таймаут соединения WiFi",
        "Сеть WiFi недоступна",
        "Сеть GPRS недоступна",
        "Сервис NTP недоступен",
        "Зарезервированная ошибка API",
        "Зарезервировано (не используется)",
        "Неизвестная ошибка",
        "Сработал watchdog",
        "Память пояса повреждена, применён UTC+3"
    )

    private val DAY_NAMES = arrayOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

    fun isDisplayable(code: Int): Boolean =
        code != EMPTY_SLOT && code != RESERVED_HEAP_FRAG && code in TEXTS.indices

    /**
     * Order matters: RESERVED_HEAP_FRAG falls inside TEXTS.indices, so it must be checked before
     * the array lookup.
     */
    fun text(code: Int): String = when {
        code == EMPTY_SLOT -> ""
        code == RESERVED_HEAP_FRAG -> ""
        code in TEXTS.indices -> TEXTS[code]
        else -> "Неизвестная ошибка ($code)"
    }

    /**
     * Index 0 is Пн, so day 6 is Вс, and an out-of-range day gives "?".
     */
    fun dayName(day: Int): String =
        if (day in DAY_NAMES.indices) DAY_NAMES[day] else "?"

    /**
     * Hour and minute are clamped rather than rejected, so formatTime(0, 25, 7) gives "Пн 23:07".
     */
    fun formatTime(day: Int, hour: Int, minute: Int): String =
        "${dayName(day)} ${"%02d:%02d".format(hour.coerceIn(0, 23), minute.coerceIn(0, 59))}"
}
