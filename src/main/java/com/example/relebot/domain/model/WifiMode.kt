/*
 * Maps each Wi-Fi mode to its config block name and numeric type, 1 for CLIENT and 2 for AP.
 */
package com.example.relebot.domain.model

enum class WifiMode {
    CLIENT,
    AP;

    fun configBlock(): String = when (this) {
        CLIENT -> "cfg_c"
        AP -> "cfg_a"
    }

    fun isAp(): Boolean = this == AP

    fun apTypeValue(): Int = when (this) {
        CLIENT -> 1
        AP -> 2
    }
}
