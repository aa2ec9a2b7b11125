package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.command.CommandCacheKeys
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import org.json.JSONArray
import org.json.JSONObject

class AutomationService {

    /**
     * Собирает WW-пакет флагов автоматики (через [AutomationFlagsWwPatch] при наличии baseline,
     * иначе полный набор массивов) и отправляет его на устройство.
     */
    private suspend fun sendAutomationRWFromArrays(
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        baseline: AutomationFlagsWwPatch.Baseline?,
        tempEvt: List<Int>,
        vlagaEvt: List<Int>,
        svetEvt: List<Int>,
        ddvigEn: List<Int>,
        ddvigEvt: List<Int>,
        rozEvt: List<Int>,
        odnEvt: List<Int>,
        groups: SourceGroupFlags,
        contacts: DryContactsWrite?,
        device: Device
    ): CommandResult<Boolean> {
        return try {
            // Element count for every array: the largest of the te/ve/se lists, capped by both
            // schedule lists. For example, sizes 4, 6, 5 with or=8 and rr=5 give 5.
            val inputSize = maxOf(tempEn.size, vlagaEn.size, svetEn.size).coerceAtMost(odnRasp.size).coerceAtMost(rozRasp.size)

            // With a baseline the patch builder assembles the packet. A null baseline falls back
            // to sending every array in full.
            val mergedAutomation = baseline?.let {
                AutomationFlagsWwPatch.build(
                    inputSize,
                    tempEn,
                    vlagaEn,
                    svetEn,
                    tempEvt,
                    vlagaEvt,
                    svetEvt,
                    odnRasp,
                    rozRasp,
                    baseline,
                    ddvigEn,
                    ddvigEvt,
                    rozEvt,
                    odnEvt,
                    groups,
                    contacts
                )
            }
                ?: JSONObject().apply {
                    put("te", JSONArray(tempEn.take(inputSize)))
                    put("ve", JSONArray(vlagaEn.take(inputSize)))
                    put("se", JSONArray(svetEn.take(inputSize)))
                    put("tx", JSONArray(tempEvt.take(inputSize)))
                    put("vx", JSONArray(vlagaEvt.take(inputSize)))
                    put("sx", JSONArray(svetEvt.take(inputSize)))
                    put("or", JSONArray(odnRasp.take(inputSize)))
                    put("rr", JSONArray(rozRasp.take(inputSize)))
                    // Optional arrays are sent only when the caller supplied values. An empty list
                    // omits the key rather than writing [].
                    if (ddvigEn.isNotEmpty()) put("de", JSONArray(ddvigEn.take(inputSize)))
                    if (ddvigEvt.isNotEmpty()) put("dx", JSONArray(ddvigEvt.take(inputSize)))
                    if (rozEvt.isNotEmpty()) put("rx", JSONArray(rozEvt.take(inputSize)))
                    if (odnEvt.isNotEmpty()) put("ox", JSONArray(odnEvt.take(inputSize)))
                    // Groups are padded to inputSize, and take() trims any longer lists, so every
                    // group array has exactly inputSize entries.
                    val g = groups.pad(inputSize)
                    put("rg", JSONArray(g.rozGrp.take(inputSize)))
                    put("tg", JSONArray(g.tempGrp.take(inputSize)))
                    put("vg", JSONArray(g.vlagaGrp.take(inputSize)))
                    put("sg", JSONArray(g.svetGrp.take(inputSize)))
                    put("dg", JSONArray(g.ddvigGrp.take(inputSize)))
                    val cgArr = JSONArray()
                    // cg always carries three rows. A missing row is filled with inputSize zeros.
                    for (i in 0 until 3) {
                        cgArr.put(
                            JSONArray(g.contactGrp.getOrElse(i) { List(inputSize) { 0 } }.take(inputSize))
                        )
                    }
                    put("cg", cgArr)
                    if (contacts != null) AutomationFlagsWwPatch.putContactsFull(this, contacts, inputSize)
                }

            // An empty packet has nothing to write, so success is reported without contacting the
            // device.
            if (mergedAutomation.length() == 0) {
                return CommandResult(success = true, device = device)
            }

            val wc = CommandFactory.wwCommand(device, mergedAutomation)
            val result = runner.execute(device, wc, 5_000L, false)
            val ok = DeviceResponseParser.isWriteSuccess(result.rawResponse)
            if (ok) {
                device.commandIdentity().let { id ->
                    runner.patchShellCaches(id, result.rawResponse)
                    // After a successful write the cached DR response gets the new contact values,
                    // and the RR cache is refreshed on the next read.
                    if (contacts != null) {
                        runner.updateCachedResponse(CommandCacheKeys.automationDr(id)) { obj ->
                            AutomationFlagsWwPatch.putContactsFull(obj, contacts, inputSize)
                        }
                        runner.forceNextCacheRefresh(CommandCacheKeys.automationRr(id))
                    }
                }
            } else if (result.rawResponse != null) {
                logger.logError(
                    device.name,
                    device.ip,
                    "WW (флаги): ${DeviceResponseParser.errorText(result.rawResponse)}"
                )
            }
            CommandResult(success = ok, rawResponse = result.rawResponse, device = result.device)
        } catch (e: Exception) {
            logger.logError(device.name, device.ip, "Ошибка при отправке WW (флаги): ${e.message}")
            CommandResult(success = false, device = device)
        }
    }
}
