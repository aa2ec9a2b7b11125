package com.example.relebot.service

/** Данные для записи настроек сухих контактов. */
data class DryContactsWrite(
    val use: List<Int>,
    val polarity: List<Int>,
    val mode: List<Int>,
    val action: List<List<Int>>,
    val evt: List<Int>,
    val en: List<List<Int>>,
    val hold: List<List<Int>> = List(3) { emptyList() }
)
