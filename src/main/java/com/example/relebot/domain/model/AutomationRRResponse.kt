package com.example.relebot.domain.model

import com.example.relebot.domain.parser.AutomationParser
import com.example.relebot.domain.protocol.AutomationActFlags
import org.json.JSONObject

/**
 * Ответ RR — источники автоматизации.
 */
data class AutomationRRResponse(

    // ── Температура ──────────────────────────────────────────────────────────

    /**
     * Enable-маска температурных условий.
     */
    val tempEn: List<Int>,

    // ── Влажность ────────────────────────────────────────────────────────────

    /**
     * Enable-маска условий влажности.
     */
    val vlagaEn: List<Int>,

    // ── Освещённость ─────────────────────────────────────────────────────────

    /**
     * Enable-маска условий освещённости.
     */
    val svetEn: List<Int>,

    // ── События условий ─────────────────────────────────────────────────────

    /** Temperature event channels. */
    val tempEvt: List<Int> = emptyList(),

    /** Humidity event channels. */
    val vlagaEvt: List<Int> = emptyList(),

    /** Illuminance event channels. */
    val svetEvt: List<Int> = emptyList(),

    /**
     * Enable-маска DDVIG.
     */
    val ddvigEn: List<Int>,

    // ── Расписания ──────────────────────────────────────────────────────────

    /** Значения расписания ODN. */
    val odnRasp: List<Int>,

    /** Значения расписания ROZ. */
    val rozRasp: List<Int>,

    /** Количество ROZ-записей. */
    val rozCount: Int? = null,

    /** Chain mode values. */
    val chainMode: List<Int> = emptyList(),

    /** Source group flags. */
    val groups: SourceGroupFlags = SourceGroupFlags(),

    /** DDVIG event channels. */
    val ddvigEvt: List<Int> = emptyList(),

    /** ROZ schedule event channels. */
    val rozEvt: List<Int> = emptyList(),

    /** ODN schedule event channels. */
    val odnEvt: List<Int> = emptyList(),

    /** Dry-contact inputs. */
    val contacts: List<DryContactChannel> = emptyList(),

    /** Raw dry-contact value from the RR response. */
    val contactRaw: Int = 0,

    /** Parsed AutomationAct flags, if present in the response. */
    val actFlags: AutomationActFlags.State? = null
) {
    companion object {
        /** Ответ RR из сырого JSON устройства; текст, который не JSON, бросает исключение. */
        operator fun invoke(raw: String): AutomationRRResponse = AutomationParser.parseRr(JSONObject(raw))

        /**
         * Zero-based index of the last socket the reply describes: from rozCount if positive, else
         * from the rozRasp size, else the odnRasp size, capped at 5 sockets. null when the reply
         * describes no socket.
         */
        fun detectActiveStructure(rr: AutomationRRResponse): Int? {
            val count = rr.rozCount?.takeIf { it > 0 }
                ?: rr.rozRasp.size.takeIf { it > 0 }
                ?: rr.odnRasp.size
            return (count.coerceAtMost(5) - 1).takeIf { it >= 0 }
        }
    }
}
