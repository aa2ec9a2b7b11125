/*
 * Sends command pairs as one batch, applies the returned device, then returns the result value,
 * which may be null.
 */
package com.example.relebot

import com.example.relebot.domain.model.RozResult

suspend fun MainActivity.rozSwitchBatchCommand(target: Device, commands: List<Pair<Int, Int>>): RozResult? {
    val result = deviceStatusService.sendRozBatchCommand(target, commands)
    applyDeviceUpdate(target, result.device)
    return result.value
}
