package com.example.relebot.domain.model

/** Тип условия сенсора. */
enum class SensorRuleMode {
    THRESHOLD,
    RANGE,
}
