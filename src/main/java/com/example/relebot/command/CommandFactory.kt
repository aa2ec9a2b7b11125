/*
 * Builds device commands as JSON strings and pairs each string with its DevMsg type in a
 * CommandRequest. The fixed builders for MN, RW, RRR, WW and OTA set their own service fields.
 * customCommand and apiCommand start from a caller's map and add name and prot_v only when they
 * are missing. The object keeps no state. wwCommand is the only method that writes into an object
 * passed in by the caller.
 */
package com.example.relebot.command

import com.example.relebot.Device
import org.json.JSONArray
import org.json.JSONObject

/**
 * Фабрика команд устройства: формирует JSON-тело команды и значение DevMsg.
 */
object CommandFactory {
    /**
     * Written as prot_v in every body built here except the MN literal; for customCommand and
     * apiCommand, a prot_v already in params wins.
     */
    const val PROTOCOL_VERSION = "1.6.1"

    /**
     * For rawCommand, devMsg is passed through without being compared to the body.
     */
    data class CommandRequest(
        /** Тело команды (JSON). */
        val json: String,
        /** Тип команды; совпадает с DevMsg в теле. */
        val devMsg: String
    )

    /**
     * The body is a constant literal with no name or prot_v.
     */
    fun mnCommand(): CommandRequest = CommandRequest(json = """{"DevMsg":"MN"}""", devMsg = "MN")

    /**
     * epoch is written as a JSON number.
     */
    fun rwStatusCommand(device: Device, epoch: Long): CommandRequest {
        val json = JSONObject().apply {
            put("DevMsg", "RW")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", "status")
            put("epoch", epoch)
        }.toString()
        return CommandRequest(json = json, devMsg = "RW")
    }

    /** `action: mv` — один канал: `ch:[[N,1|0]]`. */
    fun rwMvCommand(device: Device, channel: Int, value: Int): CommandRequest =
        rwMvBatchCommand(device, listOf(channel to value))

    /**
     * `action: mv` — батч: каждый пункт — пара [канал, состояние]; любое ненулевое значение даёт 1, ноль — 0.
     */
    fun rwMvBatchCommand(device: Device, channels: List<Pair<Int, Int>>): CommandRequest {
        // An empty list throws IllegalArgumentException before any JSON is built.
        require(channels.isNotEmpty()) { "mv: пустой список каналов" }
        val json = JSONObject().apply {
            put("DevMsg", "RW")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", "mv")
            val ch = JSONArray()
            // Order and duplicate channels are kept. For example, listOf(3 to 5, 4 to 0) yields
            // "ch":[[3,1],[4,0]].
            channels.forEach { (index, state) ->
                ch.put(JSONArray().apply {
                    put(index)
                    put(if (state != 0) 1 else 0)
                })
            }
            put("ch", ch)
        }.toString()
        return CommandRequest(json = json, devMsg = "RW")
    }

    /**
     * Сборный запрос чтения (RRR): в теле blocks, опции fmt/archive/ir.
     * Поле `b` — JSON-массив; при отсутствии канала `ch` передаётся как null.
     */
    fun rrrCommand(
        device: Device,
        blocks: List<String>,
        channel: Int? = null,
        fmt: Map<String, String>? = null,
        archive: JSONObject? = null,
        irRead: Boolean? = null
    ): CommandRequest {
        val json = JSONObject().apply {
            put("DevMsg", "RRR")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            // The blocks are serialized in list order, so an empty list gives "b":[].
            put("b", JSONArray(blocks))
            // The ch key is always present; without a channel the body carries "ch":null.
            channel?.let { put("ch", it) } ?: put("ch", JSONObject.NULL)
            // An empty fmt map still writes "fmt":{}.
            fmt?.let {
                put("fmt", JSONObject().apply {
                    it.forEach { (k, v) -> put(k, v) }
                })
            }
            // The caller's archive object is placed under ar as it is.
            archive?.let { put("ar", it) }
            // The ir object is written whenever irRead is non-null, so false gives
            // "ir":{"read":false}.
            irRead?.let {
                put("ir", JSONObject().apply {
                    put("read", it)
                })
            }
        }.toString()
        return CommandRequest(json = json, devMsg = "RRR")
    }

    /** Команда WW: дополняет переданное тело служебными полями. */
    fun wwCommand(device: Device, body: JSONObject): CommandRequest {
        // put overwrites any DevMsg, name or prot_v already present, and it changes the caller's
        // body object in place.
        body.put("DevMsg", "WW")
        body.put("name", device.name)
        body.put("prot_v", PROTOCOL_VERSION)
        val json = body.toString()
        return CommandRequest(json = json, devMsg = "WW")
    }

    fun wwTzCommand(device: Device, tzMinutes: Int): CommandRequest {
        // For example, tzMinutes 180 produces {"tz":180} plus the service fields.
        val body = JSONObject().put("tz", tzMinutes)
        return wwCommand(device, body)
    }

    /**
     * Произвольное действие RW: шлём `action` и плоские поля `params` на верхнем уровне тела.
     */
    fun rwCommand(device: Device, action: String, params: Map<String, Any?> = emptyMap()): CommandRequest {
        val json = JSONObject().apply {
            put("DevMsg", "RW")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", action)
            // params are written after the service fields, so a key named action, name, prot_v or
            // DevMsg overrides them. A null value goes through JSONObject.put, which drops the key
            // instead of writing null.
            params.forEach { (k, v) ->
                when (v) {
                    is JSONArray -> put(k, v)
                    is JSONObject -> put(k, v)
                    else -> put(k, v)
                }
            }
        }.toString()
        return CommandRequest(json = json, devMsg = "RW")
    }

    fun rawCommand(json: String, devMsg: String): CommandRequest =
        CommandRequest(json = json, devMsg = devMsg)

    /**
     * The default ttlSec of 1800 is sent as ttl_sec.
     */
    fun otaArmCommand(device: Device, ttlSec: Int = 1800): CommandRequest {
        val json = JSONObject().apply {
            put("DevMsg", "OTA")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", "arm")
            put("ttl_sec", ttlSec)
        }.toString()
        return CommandRequest(json = json, devMsg = "OTA")
    }

    fun otaPullCommand(
        device: Device,
        url: String,
        sha256: String? = null,
        size: Long? = null,
        force: Boolean = false,
        session: String,
        targetVersion: String
    ): CommandRequest {
        // session, target_version and url are always written. sha256 is written only when
        // non-blank, size only when positive, and force only when true.
        val json = JSONObject().apply {
            put("DevMsg", "OTA")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", "pull")
            put("session", session)
            put("target_version", targetVersion)
            put("url", url)
            if (!sha256.isNullOrBlank()) put("sha256", sha256)
            if (size != null && size > 0) put("size", size)
            if (force) put("force", true)
        }.toString()
        return CommandRequest(json = json, devMsg = "OTA")
    }

    /**
     * A null or blank session leaves the session key out.
     */
    fun otaStatusCommand(device: Device, session: String? = null): CommandRequest {
        val json = JSONObject().apply {
            put("DevMsg", "OTA")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", "status")
            if (!session.isNullOrBlank()) put("session", session)
        }.toString()
        return CommandRequest(json = json, devMsg = "OTA")
    }

    /**
     * As in otaStatusCommand, a null or blank session is left out.
     */
    fun otaAbortCommand(device: Device, session: String? = null): CommandRequest {
        val json = JSONObject().apply {
            put("DevMsg", "OTA")
            put("name", device.name)
            put("prot_v", PROTOCOL_VERSION)
            put("action", "abort")
            if (!session.isNullOrBlank()) put("session", session)
        }.toString()
        return CommandRequest(json = json, devMsg = "OTA")
    }

    fun customCommand(device: Device, params: Map<String, Any?>): CommandRequest {
        // A missing or non-string DevMsg gives "UNKNOWN" in the request only; the body keeps
        // whatever params held.
        val devMsg = params["DevMsg"] as? String ?: "UNKNOWN"
        val json = JSONObject(params)
        if (!json.has("name")) json.put("name", device.name)
        if (!json.has("prot_v")) json.put("prot_v", PROTOCOL_VERSION)
        return CommandRequest(json = json.toString(), devMsg = devMsg)
    }

    /**
     * This works like customCommand, but a missing name defaults to the deviceId string.
     */
    fun apiCommand(deviceId: String, params: Map<String, Any?>): CommandRequest {
        val devMsg = params["DevMsg"] as? String ?: "UNKNOWN"
        val json = JSONObject(params)
        if (!json.has("name")) json.put("name", deviceId)
        if (!json.has("prot_v")) json.put("prot_v", PROTOCOL_VERSION)
        return CommandRequest(json = json.toString(), devMsg = devMsg)
    }
}
