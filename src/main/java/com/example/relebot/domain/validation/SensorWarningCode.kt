/*
 * Identifies which validation check produced a warning, from W1 through W8.
 */
package com.example.relebot.domain.validation

enum class SensorWarningCode {
    W1,
    W2,
    W3,
    W4,
    W5,
    W6,
    W7,
    W8
}
