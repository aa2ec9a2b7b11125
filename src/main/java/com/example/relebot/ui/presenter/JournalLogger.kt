/*
 * Keeps an event journal for device traffic. Each log call builds a timestamped line, saves a
 * possibly shortened copy through JournalStore and adds the full text to the LogAdapter feed. When
 * a RecyclerView is attached, the feed update is posted to it and the list jumps to the top if the
 * newest rows were in view. History is read from the store in pages of 200, and older pages are
 * requested through the adapter's load-more callback. The historyLoading and historyHasMore flags
 * stop repeat or pointless requests.
 */
package com.example.relebot.ui.presenter

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.JournalStore
import com.example.relebot.LogAdapter
import com.example.relebot.domain.dict.DeviceCmdErrorDict
import com.example.relebot.domain.protocol.ProtocolFields
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Журнал событий: запись в [JournalStore], лента [LogAdapter], подгрузка истории.
 */
class JournalLogger(
    private val logAdapter: LogAdapter,
    private var recyclerJournal: RecyclerView? = null
) {
    /**
     * SimpleDateFormat keeps mutable state, so each calling thread gets its own instance.
     */
    private val logTimeFormat = ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val historyPageSize = 200
    private var historyLoading = false
    private var historyHasMore = true

    init {
        // The callback is set in init, so the adapter can ask for older pages from the start, and
        // every such request passes the guards in loadOlderHistory.
        logAdapter.loadMoreListener = { loadOlderHistory() }
    }

    fun attachRecycler(recycler: RecyclerView?) {
        recyclerJournal = recycler
    }

    fun loadHistory() {
        // Unlike loadOlderHistory, this does not check historyLoading. It only skips when the
        // store is not ready or the end of the history has already been reached.
        if (!JournalStore.isReady() || !historyHasMore) return
        historyLoading = true
        JournalStore.loadPage(beforeId = null, limit = historyPageSize) { page ->
            historyLoading = false
            // A short page marks the end. For example, 137 rows against a limit of 200 clears
            // historyHasMore. A full 200-row page keeps it true even when nothing older remains,
            // which costs one more request.
            if (page.size < historyPageSize) historyHasMore = false
            // The raw dbId is kept next to the shifted list id.
            logAdapter.appendOlder(page.map { e ->
                LogAdapter.LogItem(
                    id = e.dbId + JournalStore.DB_ID_OFFSET,
                    text = e.text,
                    type = e.type,
                    deviceKey = e.deviceKey,
                    highlighted = false,
                    dbId = e.dbId
                )
            })
        }
    }

    private fun loadOlderHistory() {
        if (historyLoading || !historyHasMore || !JournalStore.isReady()) return
        // Paging goes backward from the oldest stored row already shown. If the adapter has no
        // such row, there is no cursor and nothing is requested.
        val beforeId = logAdapter.oldestLoadedDbId() ?: return
        historyLoading = true
        JournalStore.loadPage(beforeId = beforeId, limit = historyPageSize) { page ->
            historyLoading = false
            if (page.size < historyPageSize) historyHasMore = false
            logAdapter.appendOlder(page.map { e ->
                LogAdapter.LogItem(
                    id = e.dbId + JournalStore.DB_ID_OFFSET,
                    text = e.text,
                    type = e.type,
                    deviceKey = e.deviceKey,
                    highlighted = false,
                    dbId = e.dbId
                )
            })
        }
    }

    fun clearAll() {
        // Nothing in this class sets historyHasMore back to true, so after clearing, both
        // loadHistory and loadOlderHistory return at once.
        historyHasMore = false
        JournalStore.clear()
    }

    fun logSystem(message: String, type: LogAdapter.LogType = LogAdapter.LogType.SYSTEM) {
        val taggedMessage = "${nowLogTime()} //$message"
        addLogInternal(taggedMessage, type, null)
    }

    fun logSent(deviceName: String?, deviceIp: String?, command: String, message: String? = null) {
        val taggedMessage = "${nowLogTime()} [${deviceName ?: deviceIp ?: "?"}] -> ${getCommandDisplayName(command)}"
        addLogInternal(taggedMessage, LogAdapter.LogType.SENT, deviceName ?: deviceIp ?: "?")
    }

    fun logReceived(deviceName: String?, deviceIp: String?, jsonStr: String) {
        val deviceTag = "[${deviceName ?: deviceIp ?: "?"}]"
        val timeTag = nowLogTime()
        try {
            val jsonObject = JSONObject(jsonStr)
            val message = ProtocolFields.optMsg(jsonObject)
            // Error is tried under "Error" and then "error". DevMsg is tried at the top level and
            // then inside the "data" object.
            val error = jsonObject.optString("Error", "").ifBlank { jsonObject.optString("error", "") }
            val dataObject = jsonObject.optJSONObject("data")
            val devMsg = jsonObject.optString("DevMsg", "").ifBlank { dataObject?.optString("DevMsg", "").orEmpty() }
            val ok = ProtocolFields.optOk(jsonObject)

            // Branch order matters. An error always wins. A message or a bare OK is logged only
            // when DevMsg is not "WW" (ignoring case). Anything else gives null, and nothing is
            // logged.
            val receivedLine = when {
                error.isNotBlank() -> {
                    // rc is passed only when the key exists, so a missing code reaches the
                    // dictionary as null instead of optInt's 0.
                    val code = if (jsonObject.has("rc")) jsonObject.optInt("rc") else null
                    "$timeTag $deviceTag <- Error: ${DeviceCmdErrorDict.text(error, code)}"
                }
                message.isNotBlank() && !devMsg.equals("WW", ignoreCase = true) ->
                    "$timeTag $deviceTag <- Mess: $message"
                ok && !devMsg.equals("WW", ignoreCase = true) && message.isBlank() ->
                    "$timeTag $deviceTag <- OK"
                else -> null
            }
            if (receivedLine != null) {
                addLogInternal(receivedLine, LogAdapter.LogType.RECEIVED, deviceName ?: deviceIp ?: "?")
            }
        } catch (e: Exception) {
            // Any failure here, such as JSON that does not parse, logs the raw string as an ERROR
            // entry.
            logError(deviceName, deviceIp, jsonStr)
        }
    }

    fun logError(deviceName: String?, deviceIp: String?, errorMessage: String) {
        val taggedMessage = "${nowLogTime()} [${deviceName ?: deviceIp ?: "?"}] <- $errorMessage"
        addLogInternal(taggedMessage, LogAdapter.LogType.ERROR, deviceName ?: deviceIp ?: "?")
    }

    private fun nowLogTime(): String = requireNotNull(logTimeFormat.get()).format(System.currentTimeMillis())

    private fun shouldAutoScrollJournal(): Boolean {
        val recycler = recyclerJournal ?: return false
        val layoutManager = recycler.layoutManager as? LinearLayoutManager ?: return true
        // Newest rows sit at position 0. Auto-scroll happens only while the first visible position
        // is 0 or 1. Without an attached recycler it is false.
        return layoutManager.findFirstVisibleItemPosition() <= 1
    }

    private fun addLogInternal(
        message: String,
        type: LogAdapter.LogType,
        deviceKey: String?
    ) {
        // Only the stored copy is capped. A 450-character line is saved as its first 400
        // characters plus "…", while the adapter still gets all 450.
        val storeText = if (message.length > MAX_MESSAGE_CHARS) {
            message.take(MAX_MESSAGE_CHARS) + "…"
        } else {
            message
        }
        JournalStore.write(storeText, type, deviceKey)
        val recycler = recyclerJournal
        if (recycler != null) {
            // The adapter change and the scroll run later through the recycler's post queue, not
            // on the calling thread.
            recycler.post {
                val position = logAdapter.addMessage(message, type, deviceKey)
                // A null position means the adapter added no row, so there is no scroll and no
                // highlight to clear.
                if (position != null) {
                    if (shouldAutoScrollJournal()) {
                        (recycler.layoutManager as? LinearLayoutManager)
                            ?.scrollToPositionWithOffset(0, 0)
                    }
                    // The highlight is cleared 2000 ms later using the position captured at
                    // insertion.
                    recycler.postDelayed({ logAdapter.clearHighlight(position) }, 2000)
                }
            }
        } else {
            // Without a recycler, addMessage runs on the calling thread. Only the delayed clearing
            // goes through the main-thread Handler.
            val position = logAdapter.addMessage(message, type, deviceKey)
            if (position != null) {
                mainHandler.postDelayed({ logAdapter.clearHighlight(position) }, 2000)
            }
        }
    }

    /**
     * Known command codes get readable labels, matched case-insensitively. Any other command is
     * shown unchanged.
     */
    private fun getCommandDisplayName(command: String): String = when (command.uppercase()) {
        "MN" -> "Поиск устройств"
        "RW" -> "Действие (RW)"
        "WW" -> "Запись настроек (WW)"
        "RRR" -> "Чтение данных (RRR)"
        else -> command
    }

    private companion object {
        const val MAX_MESSAGE_CHARS = 400
    }
}
