/*
 * Builds the ordered list of JSON patch objects sent for sensor automation: first an object of
 * per-socket enable, event and combine arrays, then one object per sensor channel (temp, vlaga,
 * svet) holding its rule groups. With no baseline every key is written; with a baseline each list
 * is compared against it and only changed keys or groups go out. Every array is cut to socketCount
 * entries. An object that ends up with no keys is dropped, so the result holds zero to four chunks
 * in the order globals, temp, vlaga, svet.
 */
package com.example.relebot.domain.protocol

import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationSettings
import com.example.relebot.service.SensorChannelWrite
import org.json.JSONArray
import org.json.JSONObject

/**
 * ww по датчикам:
 * - baseline null → все сенсорные ключи.
 * - baseline есть → только изменившиеся группы.
 * - четвёрка uslovie/value/action/gister отправляется одной группой.
 */
object AutomationSensorsWwPatch {

    @Suppress("LongParameterList")
    fun buildChunks(
        socketCount: Int,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        sensorCombine: List<Int>,
        temp: SensorChannelWrite,
        vlaga: SensorChannelWrite,
        svet: SensorChannelWrite,
        baseline: AutomationDrResponse?,
        tempEvt: List<Int> = emptyList(),
        vlagaEvt: List<Int> = emptyList(),
        svetEvt: List<Int> = emptyList(),
    ): List<JSONObject> {
        val chunks = mutableListOf<JSONObject>()
        // When there is no baseline this is an empty list; it is only read in the baseline branch,
        // as the comparison target for sensorCombine.
        val chainMode = baseline?.resolvedChainMode().orEmpty()

        val globals = JSONObject()
        if (baseline == null) {
            globals.put("te", JSONArray(tempEn.take(socketCount)))
            globals.put("ve", JSONArray(vlagaEn.take(socketCount)))
            globals.put("se", JSONArray(svetEn.take(socketCount)))
            globals.put("tx", JSONArray(tempEvt.take(socketCount)))
            globals.put("vx", JSONArray(vlagaEvt.take(socketCount)))
            globals.put("sx", JSONArray(svetEvt.take(socketCount)))
            // An empty sensorCombine means neither sc nor cm is written, even in a full write
            // without a baseline.
            if (sensorCombine.isNotEmpty()) {
                val cm = JSONArray(sensorCombine.take(socketCount))
                globals.put("sc", cm)
                // cm gets its own JSONArray, parsed from the text of the first, so that sc and cm
                // never share one mutable instance.
                globals.put("cm", JSONArray(cm.toString()))
            }
        } else {
            WwPatchUtils.putIntListIfChanged(globals, "te", tempEn, baseline.tempEn, socketCount)
            WwPatchUtils.putIntListIfChanged(globals, "ve", vlagaEn, baseline.vlagaEn, socketCount)
            WwPatchUtils.putIntListIfChanged(globals, "se", svetEn, baseline.svetEn, socketCount)
            WwPatchUtils.putIntListIfChanged(globals, "tx", tempEvt, baseline.tempEvt, socketCount)
            WwPatchUtils.putIntListIfChanged(globals, "vx", vlagaEvt, baseline.vlagaEvt, socketCount)
            WwPatchUtils.putIntListIfChanged(globals, "sx", svetEvt, baseline.svetEvt, socketCount)
            // The combine list is compared against the baseline's chain mode rather than a combine
            // field, and the comparison is limited by socketCount.
            if (sensorCombine.isNotEmpty() && !WwPatchUtils.listsEqual(sensorCombine, chainMode, socketCount)) {
                val cm = JSONArray(sensorCombine.take(socketCount))
                globals.put("sc", cm)
                globals.put("cm", JSONArray(cm.toString()))
            }
        }
        // A baseline that matches on every global key leaves this object empty, and no chunk is
        // added for it.
        if (globals.length() > 0) chunks.add(globals)

        // The same helper serves all three channels; only the key prefix differs (t, v, s), and
        // rule-2 keys end in 2.
        appendSensorChunkIfChanged(
            chunks,
            tu = "tu", tv = "tv", ta = "ta", tgi = "tgi", tu2 = "tu2", tv2 = "tv2", ta2 = "ta2", tgi2 = "tgi2",
            current = temp,
            baseline = baseline?.temp,
            socketCount = socketCount,
        )
        appendSensorChunkIfChanged(
            chunks,
            tu = "vu", tv = "vv", ta = "va", tgi = "vgi", tu2 = "vu2", tv2 = "vv2", ta2 = "va2", tgi2 = "vgi2",
            current = vlaga,
            baseline = baseline?.vlaga,
            socketCount = socketCount,
        )
        appendSensorChunkIfChanged(
            chunks,
            tu = "su", tv = "sv", ta = "sa", tgi = "sgi", tu2 = "su2", tv2 = "sv2", ta2 = "sa2", tgi2 = "sgi2",
            current = svet,
            baseline = baseline?.svet,
            socketCount = socketCount,
        )
        return chunks
    }

    @Suppress("LongParameterList")
    private fun appendSensorChunkIfChanged(
        chunks: MutableList<JSONObject>,
        tu: String, tv: String, ta: String, tgi: String,
        tu2: String, tv2: String, ta2: String, tgi2: String,
        current: SensorChannelWrite,
        baseline: AutomationSettings?,
        socketCount: Int,
    ) {
        // Each channel's keys go into a fresh object, so each channel becomes its own chunk.
        val body = JSONObject()
        if (baseline == null) {
            // Без baseline — все ключи группы.
            appendRule1Group(body, tu, tv, ta, tgi, current, socketCount)
            appendRule2Group(body, tu2, tv2, ta2, tgi2, current, socketCount)
        } else {
            // The four lists of a rule are treated as one unit: if any of them differs, the whole
            // group is resent. For example, if only value differs at socket 0, the body gets all
            // four rule-1 keys and no rule-2 keys.
            val rule1Changed = !WwPatchUtils.listsEqual(current.uslovie, baseline.uslovie, socketCount) ||
                !WwPatchUtils.listsEqual(current.value, baseline.value, socketCount) ||
                !WwPatchUtils.listsEqual(current.action, baseline.action, socketCount) ||
                !WwPatchUtils.listsEqual(current.gister, baseline.gister, socketCount)
            val rule2Changed = !WwPatchUtils.listsEqual(current.uslovie2, baseline.uslovie2, socketCount) ||
                !WwPatchUtils.listsEqual(current.value2, baseline.value2, socketCount) ||
                !WwPatchUtils.listsEqual(current.action2, baseline.action2, socketCount) ||
                !WwPatchUtils.listsEqual(current.gister2, baseline.gister2, socketCount)
            if (rule1Changed) appendRule1Group(body, tu, tv, ta, tgi, current, socketCount)
            if (rule2Changed) appendRule2Group(body, tu2, tv2, ta2, tgi2, current, socketCount)
        }
        // When neither rule changed, no chunk is added for this channel.
        if (body.length() > 0) chunks.add(body)
    }

    /**
     * The parameter names reuse the temperature names for every channel; the real key strings come
     * from the caller.
     */
    private fun appendRule1Group(
        body: JSONObject,
        tu: String,
        tv: String,
        ta: String,
        tgi: String,
        c: SensorChannelWrite,
        socketCount: Int,
    ) {
        body.put(tu, JSONArray(c.uslovie.take(socketCount)))
        body.put(tv, JSONArray(c.value.take(socketCount)))
        body.put(ta, JSONArray(c.action.take(socketCount)))
        body.put(tgi, JSONArray(c.gister.take(socketCount)))
    }

    private fun appendRule2Group(
        body: JSONObject,
        tu2: String,
        tv2: String,
        ta2: String,
        tgi2: String,
        c: SensorChannelWrite,
        socketCount: Int,
    ) {
        body.put(tu2, JSONArray(c.uslovie2.take(socketCount)))
        body.put(tv2, JSONArray(c.value2.take(socketCount)))
        body.put(ta2, JSONArray(c.action2.take(socketCount)))
        body.put(tgi2, JSONArray(c.gister2.take(socketCount)))
    }
}
