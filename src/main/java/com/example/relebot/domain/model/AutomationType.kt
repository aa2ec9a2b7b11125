/*
 * Lists the four schema kinds that AutomationSettings is tagged with.
 */
package com.example.relebot.domain.model

enum class AutomationType {
    TEMP,
    VLAGA,
    SVET,
    DDVIG
}
