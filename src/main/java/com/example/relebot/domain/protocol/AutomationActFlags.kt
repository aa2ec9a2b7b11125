package com.example.relebot.domain.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * Flags "activos" de la pestaña Automatizaciones (pod/msg/sir).
 *
 * Layout (clave → significado):
 *  - pod_s, pod_o, pod_m, pod_t, pod_h, pod_l === 30 ints (fila = canal 0..5,
 *                                                          col  = contacto 0..4)
 *  - msg_s, msg_o, msg_m, msg_t, msg_h, msg_l === 30 ints
 *  - sir_s, sir_o, sir_m, sir_t, sir_h, sir_l === 30 ints
 *  - pod_c, msg_c, sir_c                       === 3 ints (contacto por tipo)
 *  - Total = 99 flags
 */
object AutomationActFlags {

    const val CHANNEL_TYPES = 6   // s, o, m, t, h, l (filas)
    const val CONTACT_TYPES = 3   // longitud de pod_c / msg_c / sir_c

    val GROUP_KEYS: List<Pair<String, String>> = listOf(
        "pod_s" to "msg_s",
        "pod_o" to "msg_o",
        "pod_m" to "msg_m",
        "pod_t" to "msg_t",
        "pod_h" to "msg_h",
        "pod_l" to "msg_l"
    )

    const val POD_C = "pod_c"
    const val MSG_C = "msg_c"
    const val SIR_C = "sir_c"

    /**
     * Equality compares every list by content, so isDefault is true only when all 99 values match
     * their defaults.
     */
    data class State(
        /** POD[row][col] (def 1) */
        var pod: List<MutableList<Int>> = List(CHANNEL_TYPES) { mutableListOf(1, 1, 1, 1, 1) },
        /** MSG[row][col] (def 0) */
        var msg: List<MutableList<Int>> = List(CHANNEL_TYPES) { mutableListOf(0, 0, 0, 0, 0) },
        /** SIR[row][col] (def 0) */
        var sir: List<MutableList<Int>> = List(CHANNEL_TYPES) { mutableListOf(0, 0, 0, 0, 0) },
        /** POD contacto: 1 por tipo (def 1) */
        var podC: MutableList<Int> = MutableList(CONTACT_TYPES) { 1 },
        /** MSG contacto: 1 por tipo (def 0) */
        var msgC: MutableList<Int> = MutableList(CONTACT_TYPES) { 0 },
        /** SIR contacto: 1 por tipo (def 0) */
        var sirC: MutableList<Int> = MutableList(CONTACT_TYPES) { 0 }
    ) {

        /** True si todo está en los valores por defecto. */
        fun isDefault(): Boolean = this == State()
    }

    /**
     * A missing key gives size copies of defaultVal. A shorter array is padded with defaultVal, a
     * longer one is cut to size, and non-numeric entries also read as defaultVal.
     */
    private fun readArr(json: JSONObject, key: String, size: Int, defaultVal: Int): MutableList<Int> {
        val arr = json.optJSONArray(key) ?: return MutableList(size) { defaultVal }
        return MutableList(size) { i -> arr.optInt(i, defaultVal) }
    }

    /** Lee el estado desde el JSON rr. Tolera claves faltantes. */
    fun fromRr(json: JSONObject): State {
        val s = State()
        // Each row is 5 wide: CONTACT_TYPES + 2 = 3 + 2 = 5. substring(4) drops "pod_", so "pod_s"
        // also yields the key "sir_s". The outer lists are copied because they are read-only.
        GROUP_KEYS.forEachIndexed { group, (podKey, msgKey) ->
            s.pod = s.pod.toMutableList().also { it[group] = readArr(json, podKey, CONTACT_TYPES + 2, 1) }
            s.msg = s.msg.toMutableList().also { it[group] = readArr(json, msgKey, CONTACT_TYPES + 2, 0) }
            s.sir = s.sir.toMutableList().also {
                it[group] = readArr(json, "sir_${podKey.substring(4)}", CONTACT_TYPES + 2, 0)
            }
        }
        s.podC = readArr(json, POD_C, CONTACT_TYPES, 1)
        s.msgC = readArr(json, MSG_C, CONTACT_TYPES, 0)
        s.sirC = readArr(json, SIR_C, CONTACT_TYPES, 0)
        return s
    }

    /**
     * take(size) drops extra values, and a shorter list is sent as it is.
     */
    private fun putArr(body: JSONObject, key: String, values: List<Int>, size: Int) {
        body.put(key, JSONArray(values.take(size)))
    }

    /**
     * Diff entre [current] y [baseline] → un objeto JSONObject SOLO con las claves (grupos/contactos)
     * que cambiaron. Vacío `{}` si nada cambió.
     */
    fun buildPatch(current: State, baseline: State): JSONObject {
        val body = JSONObject()
        // A changed row is sent whole, not cell by cell. Unchanged rows are left out, so equal
        // states give {}.
        GROUP_KEYS.forEachIndexed { group, (podKey, msgKey) ->
            if (current.pod[group] != baseline.pod[group])
                putArr(body, podKey, current.pod[group], CONTACT_TYPES + 2)
            if (current.msg[group] != baseline.msg[group])
                putArr(body, msgKey, current.msg[group], CONTACT_TYPES + 2)
            if (current.sir[group] != baseline.sir[group])
                putArr(body, "sir_${podKey.substring(4)}", current.sir[group], CONTACT_TYPES + 2)
        }
        if (current.podC != baseline.podC) putArr(body, POD_C, current.podC, CONTACT_TYPES)
        if (current.msgC != baseline.msgC) putArr(body, MSG_C, current.msgC, CONTACT_TYPES)
        if (current.sirC != baseline.sirC) putArr(body, SIR_C, current.sirC, CONTACT_TYPES)
        return body
    }
}
