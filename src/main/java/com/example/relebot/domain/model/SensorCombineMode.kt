package com.example.relebot.domain.model

/** Как второе правило сочетается с первым; wire — значение для устройства. */
enum class SensorCombineMode(val wire: Int) {
    /**
     * The device reads wire, not ordinal, so keep these numbers fixed.
     */
    AND(0),
    OR(1),
}
