/*
 * Mutable data holder for one contact channel's dialog state, including per-socket action and hold
 * integer lists.
 */
package com.example.relebot.ui.dialog

data class ContactChannelUi(
    var use: Boolean = false,
    var polarity: Int = 0,
    var mode: Int = 0,
    var actionBySocket: MutableList<Int> = mutableListOf(),
    var holdBySocket: MutableList<Int> = mutableListOf(),
    var evt: Boolean = false,
)
