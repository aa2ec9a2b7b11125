package com.example.relebot.domain.protocol

import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.DeviceSettings
import com.example.relebot.domain.model.DeviceSettingsBundle
import com.example.relebot.domain.model.WifiMode
import com.example.relebot.domain.protocol.WwPatchUtils.normIp
import com.example.relebot.domain.protocol.WwPatchUtils.putIfBoolChangedFromIntBaseline
import com.example.relebot.domain.protocol.WwPatchUtils.putIfStringChanged
import com.example.relebot.domain.protocol.WwPatchUtils.putMessageSendIfChanged
import org.json.JSONObject

/**
 * Дельта полей сетевого профиля и настроек устройства для wwpatch.
 */
object DeviceSettingsWwPatch {

    /**
     * Values as currently entered in the settings form; every field is compared against the stored
     * bundle rather than sent as is.
     */
    data class FormValues(
        val name: String,
        val port: Int?,
        val ssid: String,
        val pass: String,
        val ip: String,
        val ipDns: String,
        val maxUserId: String,
        val mqttUse: Boolean,
        val gsmUse: Boolean,
        val gsmApn: String,
        val messageSend: Boolean,
        val ddvigUse: Boolean,
        val timeDdvig: Int?,
        val svetUse: Boolean,
        val maxUse: Boolean,
        val tempEdit: Int?,
        val tempUse: Boolean,
        val vlagaUse: Boolean,
        val irUse: Boolean,
        val rozCount: Int?,
        val rozNames: List<String> = emptyList(),
        val contactNames: List<String> = emptyList()
    )

    /**
     * The channel number is 1-based; diffLabels stores index plus one.
     */
    data class ChannelNameChange(val channel: Int, val name: String)

    data class Result(
        val networkBlock: String?,
        val networkBody: JSONObject,
        val deviceBody: JSONObject,
        /** Новые подписи каналов. */
        val rozNameChanges: List<ChannelNameChange> = emptyList(),
        val contactNameChanges: List<ChannelNameChange> = emptyList(),
        /** Очищенные в форме подписи каналов (не передаются; остаётся прежнее имя). */
        val skippedRozClears: List<ChannelNameChange> = emptyList(),
        val skippedContactClears: List<ChannelNameChange> = emptyList(),
        /** Итоговые подписи каналов. */
        val effectiveRozNames: List<String> = emptyList(),
        val effectiveContactNames: List<String> = emptyList()
    ) {
        /**
         * Skipped clears do not count, because they are never sent and the old label stays in
         * place.
         */
        val hasChanges: Boolean get() =
            networkBody.length() > 0 || deviceBody.length() > 0 || rozNameChanges.isNotEmpty() ||
                contactNameChanges.isNotEmpty()

        val hasLabelChanges: Boolean get() =
            rozNameChanges.isNotEmpty() || contactNameChanges.isNotEmpty()
    }

    /**
     * Builds the full delta in one pass: the network profile for the mode being edited, the device
     * fields and the two channel label lists are each compared against the bundle separately, and
     * their results are packed into a single Result.
     */
    fun build(
        bundle: DeviceSettingsBundle,
        editingMode: WifiMode,
        form: FormValues,
        liveIpFallback: String = "",
        liveDnsFallback: String = ""
    ): Result {
        // The network baseline is taken from the profile of the mode being edited, while device
        // fields always come from the shared device settings.
        val base = bundle.networkProfile(editingMode)
        val device = bundle.device
        val network = buildNetworkPatch(base, form, editingMode, liveIpFallback, liveDnsFallback)
        val deviceBody = buildDevicePatch(device, form, editingMode)
        val (rozChanges, rozClears, effectiveRoz) = diffLabels(form.rozNames, device.rozNames, ChannelLabels.ROZ_COUNT)
        val (ctcChanges, ctcClears, effectiveCtc) = diffLabels(form.contactNames, device.contactNames, ChannelLabels.CONTACT_COUNT)
        // The network block is named only when there is something to send, so an unchanged profile
        // yields a null block rather than an empty one.
        return Result(
            networkBlock = if (network.length() > 0) editingMode.configBlock() else null,
            networkBody = network,
            deviceBody = deviceBody,
            rozNameChanges = rozChanges,
            contactNameChanges = ctcChanges,
            skippedRozClears = rozClears,
            skippedContactClears = ctcClears,
            effectiveRozNames = effectiveRoz,
            effectiveContactNames = effectiveCtc
        )
    }

    /**
     * Walks each of count channel positions and sorts it into one of three outcomes: unchanged,
     * cleared or renamed. Example: base ["Lamp", "Pump"] and form ["Lamp", ""] give no changes, a
     * clear (2, "Pump") and effective ["Lamp", "Pump"]. With form ["Lamp", "Fan"] the result is
     * instead a change (2, "Fan") and effective ["Lamp", "Fan"].
     */
    private fun diffLabels(
        formNames: List<String>,
        baseNames: List<String>,
        count: Int
    ): Triple<List<ChannelNameChange>, List<ChannelNameChange>, List<String>> {
        // Both lists are normalized to count entries, so the loop below can index positions 0
        // until count on either of them.
        val form = ChannelLabels.normalizeList(formNames, count)
        val base = ChannelLabels.normalizeList(baseNames, count)
        val changes = mutableListOf<ChannelNameChange>()
        val clears = mutableListOf<ChannelNameChange>()
        val effective = ArrayList<String>(count)
        for (i in 0 until count) {
            val f = form[i]
            val b = base[i]
            when {
                f == b -> effective.add(b)
                // An emptied label is not sent; it is reported as a skipped clear, and the stored
                // name is kept as the effective one.
                f.isEmpty() -> {
                    clears.add(ChannelNameChange(i + 1, b))
                    effective.add(b)
                }
                else -> {
                    changes.add(ChannelNameChange(i + 1, f))
                    effective.add(f)
                }
            }
        }
        return Triple(changes, clears, effective)
    }

    private fun buildNetworkPatch(
        base: DeviceSettings,
        form: FormValues,
        editingMode: WifiMode,
        liveIpFallback: String,
        liveDnsFallback: String
    ): JSONObject {
        val body = JSONObject()
        // The password is compared for every mode, whereas the SSID and DNS are patched only in
        // client mode.
        putIfStringChanged(body, "pw", form.pass, base.pass)

        val formIp = normIp(form.ip)
        val baseIp = normIp(base.ip)
        val liveIp = normIp(liveIpFallback)
        // An empty form IP is never sent, so the address cannot be cleared through this patch.
        if (formIp != baseIp && formIp.isNotEmpty()) {
            // When nothing is stored and the form merely repeats the live address passed in as a
            // fallback, the value counts as prefilled rather than edited and is left out.
            val baseEmptyVsLive =
                baseIp.isEmpty() && liveIp.isNotEmpty() && formIp == liveIp
            if (!baseEmptyVsLive) {
                body.put("ip", formIp)
            }
        }

        if (editingMode == WifiMode.CLIENT) {
            putIfStringChanged(body, "ssid", form.ssid, base.ssid)
            val formDns = normIp(form.ipDns)
            val baseDns = normIp(base.ipDns)
            val liveDns = normIp(liveDnsFallback)
            // DNS is only patched if the stored profile already has the key or the user typed a
            // value. This keeps an untouched empty field from adding a new key.
            val canPatchDns = base.hasIpDnsKey || formDns.isNotEmpty()
            if (canPatchDns && formDns != baseDns && formDns.isNotEmpty()) {
                val baseEmptyVsLive =
                    baseDns.isEmpty() && liveDns.isNotEmpty() && formDns == liveDns
                if (!baseEmptyVsLive) {
                    body.put("dns", formDns)
                }
            }
        }
        return body
    }

    private fun buildDevicePatch(
        base: DeviceSettings,
        form: FormValues,
        editingMode: WifiMode
    ): JSONObject {
        val body = JSONObject()
        // The mode being edited decides the "at" value. Base apType null is treated as AP, so
        // saving in AP mode without a stored type sends nothing.
        val formApType = editingMode.apTypeValue()
        if (formApType != (base.apType ?: WifiMode.AP.apTypeValue())) {
            body.put("at", formApType)
        }
        putIfStringChanged(body, "name", form.name, base.name)
        // A null port means the field is unset, so no change is sent.
        if (form.port != base.port && form.port != null) {
            body.put("port", form.port)
        }
        // The user ID follows the same rule as DNS: it is patched only if the key exists or a
        // value was entered.
        if (base.hasMaxUserIdKey || form.maxUserId.isNotEmpty()) {
            putIfStringChanged(body, "uid", form.maxUserId, base.maxUserId)
        }
        // Boolean toggles whose stored value is null are skipped, since there is no integer
        // baseline to compare against.
        if (base.mqttUse != null) {
            putIfBoolChangedFromIntBaseline(body, "mu", form.mqttUse, base.mqttUse)
        }
        if (base.gsmUse != null) {
            putIfBoolChangedFromIntBaseline(body, "gu", form.gsmUse, base.gsmUse)
        }
        val baseApn = base.gsmApn ?: ""
        // As with the IP, an empty APN is never sent, so it cannot be cleared here.
        if (form.gsmApn != baseApn && form.gsmApn.isNotEmpty()) {
            body.put("apn", form.gsmApn)
        }
        putMessageSendIfChanged(
            body,
            form.messageSend,
            base.messageSend,
            base.hasMessageSendKey
        )
        // max_u is always compared, with a missing stored value read as 0.
        putIfBoolChangedFromIntBaseline(body, "max_u", form.maxUse, base.maxUse ?: 0)
        // The du toggle and the tdd timer are gated on key presence flags instead of null checks,
        // and tdd also needs a non-null form value.
        if (base.hasDdvigUseKey) {
            putIfBoolChangedFromIntBaseline(body, "du", form.ddvigUse, base.ddvigUse)
        }
        if (base.hasTimeDdvigKey && form.timeDdvig != null && form.timeDdvig != base.timeDdvig) {
            body.put("tdd", form.timeDdvig)
        }
        if (base.tempUse != null) {
            putIfBoolChangedFromIntBaseline(body, "tu_use", form.tempUse, base.tempUse)
        }
        if (base.tempEdit != null && form.tempEdit != null && form.tempEdit != base.tempEdit) {
            body.put("ted", form.tempEdit)
        }
        if (base.vlagaUse != null) {
            putIfBoolChangedFromIntBaseline(body, "vu_use", form.vlagaUse, base.vlagaUse)
        }
        if (base.svetUse != null) {
            putIfBoolChangedFromIntBaseline(body, "su_use", form.svetUse, base.svetUse)
        }
        // The iu toggle is patched if either the key exists or a value is stored.
        if (base.hasIrUseKey || base.irUse != null) {
            putIfBoolChangedFromIntBaseline(body, "iu", form.irUse, base.irUse)
        }
        // A channel count outside 1..ROZ_COUNT, or null, is dropped without any error.
        if (form.rozCount != null && form.rozCount in 1..ChannelLabels.ROZ_COUNT && form.rozCount != base.rozCount) {
            body.put("rc", form.rozCount)
        }
        return body
    }
}
