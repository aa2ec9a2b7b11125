/*
 * Groups two sets of integer lists, uslovie, value, action and gister, with the second set
 * optional.
 */
package com.example.relebot.service

/**
 * The second set defaults to empty lists, and no list lengths are checked against each other.
 */
data class SensorChannelWrite(
    val uslovie:  List<Int>,
    val value:    List<Int>,
    val action:   List<Int>,
    val gister:   List<Int>,
    val uslovie2: List<Int> = emptyList(),
    val value2:   List<Int> = emptyList(),
    val action2:  List<Int> = emptyList(),
    val gister2:  List<Int> = emptyList()
)
