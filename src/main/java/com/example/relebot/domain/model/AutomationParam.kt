package com.example.relebot.domain.model

/**
 * Идентификатор параметра автоматики контроллера.
 */
enum class AutomationParam {
    /** Расписание. */
    SCHEDULE,
    /** Температура. */
    TEMP,
    /** Влажность. */
    HUM,
    /** Освещённость. */
    LIGHT,
    /** Движение. */
    MOVEMENT
}
