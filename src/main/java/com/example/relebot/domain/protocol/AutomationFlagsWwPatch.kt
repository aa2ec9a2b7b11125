/*
 * Builds a JSON patch body for per-socket automation flags that holds only the keys whose values
 * differ from a supplied Baseline. build runs each flag list through WwPatchUtils helpers, using
 * socketCount as the comparison length. It then passes the group matrices and dry-contact settings
 * to private helpers that write into the same JSONObject. Group fields are compared and written
 * one by one, but a difference in any contact field writes the whole contact block through
 * putContactsFull. The caller supplies both current and baseline values, and no state is kept
 * between calls.
 */
package com.example.relebot.domain.protocol

import com.example.relebot.domain.model.DRY_CONTACT_COUNT
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.model.sanitizeContactHoldMinutes
import com.example.relebot.service.DryContactsWrite
import org.json.JSONArray
import org.json.JSONObject

/** Матрица WW — только изменившиеся поля (de не шлём, если и текущий, и базовый список пусты). */
object AutomationFlagsWwPatch {

    /**
     * Omitted dx, rx and ox lists are compared as all zeros against the baseline. Omitted contacts
     * are never written, whatever the baseline holds.
     */
    fun build(
        socketCount: Int,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        tempEvt: List<Int>,
        vlagaEvt: List<Int>,
        svetEvt: List<Int>,
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        baseline: Baseline,
        ddvigEn: List<Int> = emptyList(),
        ddvigEvt: List<Int> = emptyList(),
        rozEvt: List<Int> = emptyList(),
        odnEvt: List<Int> = emptyList(),
        groups: SourceGroupFlags = SourceGroupFlags(),
        contacts: DryContactsWrite? = null
    ): JSONObject = JSONObject().apply {
        // Each current list is paired with the baseline field of the same meaning, so swapping a
        // key or a baseline field here would compare unrelated data.
        WwPatchUtils.putIntListIfChanged(this, "te", tempEn, baseline.tempEn, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "ve", vlagaEn, baseline.vlagaEn, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "se", svetEn, baseline.svetEn, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "tx", tempEvt, baseline.tempEvt, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "vx", vlagaEvt, baseline.vlagaEvt, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "sx", svetEvt, baseline.svetEvt, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "or", odnRasp, baseline.odnRasp, socketCount)
        WwPatchUtils.putIntListIfChanged(this, "rr", rozRasp, baseline.rozRasp, socketCount)
        // de is considered only when at least one side is non-empty, and then an empty side is
        // replaced by socketCount zeros. For example, with socketCount 3, an empty ddvigEn and a
        // baseline.ddvigEn of [0,1,0], the helper compares [0,0,0] with [0,1,0].
        if (ddvigEn.isNotEmpty() || baseline.ddvigEn.isNotEmpty()) {
            WwPatchUtils.putIntListIfChanged(
                this, "de",
                ddvigEn.ifEmpty { List(socketCount) { 0 } },
                baseline.ddvigEn.ifEmpty { List(socketCount) { 0 } },
                socketCount
            )
        }
        // Unlike de, the dx, rx and ox lists always reach the helper. When both sides are empty,
        // each becomes socketCount zeros, so the two sides match.
        WwPatchUtils.putIntListIfChanged(
            this, "dx",
            ddvigEvt.ifEmpty { List(socketCount) { 0 } },
            baseline.ddvigEvt.ifEmpty { List(socketCount) { 0 } },
            socketCount
        )
        WwPatchUtils.putIntListIfChanged(
            this, "rx",
            rozEvt.ifEmpty { List(socketCount) { 0 } },
            baseline.rozEvt.ifEmpty { List(socketCount) { 0 } },
            socketCount
        )
        WwPatchUtils.putIntListIfChanged(
            this, "ox",
            odnEvt.ifEmpty { List(socketCount) { 0 } },
            baseline.odnEvt.ifEmpty { List(socketCount) { 0 } },
            socketCount
        )
        // Groups and contacts are handled last and write their own keys into the same body.
        putGroupsIfChanged(this, groups, baseline.groups, socketCount)
        putContactsIfChanged(this, contacts, baseline.contacts, socketCount)
    }

    private fun putGroupFieldIfChanged(
        body: JSONObject,
        key: String,
        cur: List<Int>,
        base: List<Int>,
        socketCount: Int
    ) {
        // Compares and sends only the first socketCount entries, one per socket.
        if (!WwPatchUtils.listsEqual(cur, base, socketCount)) {
            body.put(key, JSONArray(cur.take(socketCount)))
        }
    }

    private fun putGroupsIfChanged(body: JSONObject, cur: SourceGroupFlags, base: SourceGroupFlags, socketCount: Int) {
        val c = cur.pad(socketCount)
        val b = base.pad(socketCount)
        putGroupFieldIfChanged(body, "rg", c.rozGrp, b.rozGrp, socketCount)
        putGroupFieldIfChanged(body, "tg", c.tempGrp, b.tempGrp, socketCount)
        putGroupFieldIfChanged(body, "vg", c.vlagaGrp, b.vlagaGrp, socketCount)
        putGroupFieldIfChanged(body, "sg", c.svetGrp, b.svetGrp, socketCount)
        putGroupFieldIfChanged(body, "dg", c.ddvigGrp, b.ddvigGrp, socketCount)
        // The contact rows are scanned in order, and the first row that differs writes the whole
        // cg matrix before break stops the scan, so cg is put at most once. A missing row counts
        // as an empty list when compared but is sent as zeros.
        for (k in 0 until DRY_CONTACT_COUNT) {
            if (!WwPatchUtils.listsEqual(
                    c.contactGrp.getOrElse(k) { emptyList() },
                    b.contactGrp.getOrElse(k) { emptyList() },
                    socketCount
                )
            ) {
                body.put("cg", JSONArray().apply {
                    for (j in 0 until DRY_CONTACT_COUNT) {
                        // A missing row is sent as socketCount zeros.
                        val row = c.contactGrp.getOrElse(j) { List(socketCount) { 0 } }
                        put(JSONArray(row.take(socketCount)))
                    }
                })
                break
            }
        }
    }

    /** Полная отправка входов. */
    fun putContactsFull(body: JSONObject, contacts: DryContactsWrite, socketCount: Int) {
        // take keeps at most DRY_CONTACT_COUNT entries, and a shorter list is sent at its own
        // length without padding.
        body.put("cu", JSONArray(contacts.use.take(DRY_CONTACT_COUNT)))
        body.put("cp", JSONArray(contacts.polarity.take(DRY_CONTACT_COUNT)))
        body.put("cmo", JSONArray(contacts.mode.take(DRY_CONTACT_COUNT)))
        body.put("cx", JSONArray(contacts.evt.take(DRY_CONTACT_COUNT)))
        body.put("ca", JSONArray().apply {
            // ca, ce and tct are always sent as DRY_CONTACT_COUNT rows of exactly socketCount
            // entries, with gaps filled in each row.
            for (i in 0 until DRY_CONTACT_COUNT) {
                val row = contacts.action.getOrElse(i) { emptyList() }
                put(JSONArray().apply {
                    // Any non-zero action is sent as 1, and a missing entry defaults to 1. With
                    // socketCount 3, the row [0,5] is sent as [0,1,1].
                    for (o in 0 until socketCount) put(if ((row.getOrElse(o) { 1 }) == 0) 0 else 1)
                })
            }
        })
        body.put("ce", JSONArray().apply {
            for (i in 0 until DRY_CONTACT_COUNT) {
                val row = contacts.en.getOrElse(i) { emptyList() }
                put(JSONArray().apply {
                    // en values pass through unchanged, and a missing entry is sent as 0.
                    for (o in 0 until socketCount) put(row.getOrElse(o) { 0 })
                })
            }
        })
        body.put("tct", JSONArray().apply {
            for (i in 0 until DRY_CONTACT_COUNT) {
                val row = contacts.hold.getOrElse(i) { emptyList() }
                put(JSONArray().apply {
                    // Hold values go through sanitizeContactHoldMinutes, and a missing entry is
                    // passed in as 0.
                    for (o in 0 until socketCount) put(sanitizeContactHoldMinutes(row.getOrElse(o) { 0 }))
                })
            }
        })
    }

    private fun putContactsIfChanged(
        body: JSONObject,
        cur: DryContactsWrite?,
        base: DryContactsWrite?,
        socketCount: Int
    ) {
        // With no current contacts nothing is written, whatever the baseline holds. With no
        // baseline, the full block is written.
        cur ?: return
        if (base == null) {
            putContactsFull(body, cur, socketCount)
            return
        }
        // The contact block is all or nothing. A difference in any of use, polarity, mode or evt,
        // or in any per-socket row below, writes every contact key through putContactsFull and
        // returns.
        if (!WwPatchUtils.listsEqual(cur.use, base.use, DRY_CONTACT_COUNT) ||
            !WwPatchUtils.listsEqual(cur.polarity, base.polarity, DRY_CONTACT_COUNT) ||
            !WwPatchUtils.listsEqual(cur.mode, base.mode, DRY_CONTACT_COUNT) ||
            !WwPatchUtils.listsEqual(cur.evt, base.evt, DRY_CONTACT_COUNT)
        ) {
            putContactsFull(body, cur, socketCount)
            return
        }
        // The per-socket rows are compared over socketCount entries for each of the 3 inputs.
        for (k in 0 until DRY_CONTACT_COUNT) {
            if (!WwPatchUtils.listsEqual(cur.action.getOrElse(k) { emptyList() }, base.action.getOrElse(k) { emptyList() }, socketCount) ||
                !WwPatchUtils.listsEqual(cur.en.getOrElse(k) { emptyList() }, base.en.getOrElse(k) { emptyList() }, socketCount) ||
                !WwPatchUtils.listsEqual(cur.hold.getOrElse(k) { emptyList() }, base.hold.getOrElse(k) { emptyList() }, socketCount)
            ) {
                putContactsFull(body, cur, socketCount)
                return
            }
        }
    }

    /**
     * Fields without defaults must be given by the caller, and the others default to empty. build
     * pads empty de, dx, rx and ox lists with zeros, while the other event lists are passed to the
     * helper as they are.
     */
    data class Baseline(
        val tempEn: List<Int>,
        val vlagaEn: List<Int>,
        val svetEn: List<Int>,
        val tempEvt: List<Int> = emptyList(),
        val vlagaEvt: List<Int> = emptyList(),
        val svetEvt: List<Int> = emptyList(),
        val odnRasp: List<Int>,
        val rozRasp: List<Int>,
        val ddvigEn: List<Int> = emptyList(),
        val ddvigEvt: List<Int> = emptyList(),
        val rozEvt: List<Int> = emptyList(),
        val odnEvt: List<Int> = emptyList(),
        val groups: SourceGroupFlags = SourceGroupFlags(),
        val contacts: DryContactsWrite? = null,
    )
}
