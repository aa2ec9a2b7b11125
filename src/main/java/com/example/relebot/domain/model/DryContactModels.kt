package com.example.relebot.domain.model

/** Число сухих контактов. */
const val DRY_CONTACT_COUNT = 3

/** Максимальное удержание контакта, минуты. */
const val CONTACT_HOLD_MAX_MIN = 240

/** Значения вне 0..CONTACT_HOLD_MAX_MIN (и null) дают 0. */
fun sanitizeContactHoldMinutes(raw: Int?): Int =
    (raw ?: 0).let { if (it in 0..CONTACT_HOLD_MAX_MIN) it else 0 }
