/*
 * Keeps an in-memory journal for a RecyclerView, with the newest entry at index 0, and colours
 * each row by its type and device key. Live messages enter at the top through addMessage. Older
 * pages from storage are appended at the bottom through appendOlder. loadMoreListener fires when
 * rows near the tail are bound. Both entry paths cap the list at MAX_ITEMS by dropping the oldest
 * rows.
 */
package com.example.relebot

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.databinding.ItemLogBinding
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.JournalDeviceColors
import com.example.relebot.ui.util.JournalTextStyle

class LogAdapter : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

    companion object {
        private const val MAX_MESSAGE_CHARS = 400
        private const val MAX_ITEMS = 2000
        private const val LOAD_MORE_THRESHOLD = 10
    }

    var loadMoreListener: (() -> Unit)? = null

    enum class LogType {
        SYSTEM,
        SENT,
        RECEIVED,
        ERROR
    }

    data class LogItem(
        val id: Long,
        val text: String,
        val type: LogType,
        val deviceKey: String?,
        var highlighted: Boolean,
        val dbId: Long = 0L
    )

    private val items = mutableListOf<LogItem>()
    private var nextId = 0L

    init {
        // Ids come from LogItem.id, so RecyclerView keeps views tied to entries while rows shift
        // on inserts at position 0.
        setHasStableIds(true)
    }

    fun addMessage(message: String, type: LogType, deviceKey: String? = null): Long? {
        // Blank input adds nothing and returns null. Longer text is cut to 400 chars plus an
        // ellipsis, 401 chars in total.
        if (message.isBlank()) return null
        val text = if (message.length > MAX_MESSAGE_CHARS) {
            message.take(MAX_MESSAGE_CHARS) + "…"
        } else {
            message
        }
        val item = LogItem(
            id = nextId++,
            text = text,
            type = type,
            deviceKey = deviceKey?.takeIf { it.isNotBlank() },
            highlighted = true
        )
        // Inserting at 0 keeps the newest first. If that pushes the size to 2001, the last and
        // oldest row is dropped.
        items.add(0, item)
        notifyItemInserted(0)
        if (items.size > MAX_ITEMS) {
            val lastIndex = items.size - 1
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }
        return item.id
    }

    fun appendOlder(page: List<LogItem>) {
        if (page.isEmpty()) return
        val existingIds = items.map { it.id }.toHashSet()
        // HashSet.add returns false for ids already present, so this drops both ids already shown
        // and repeats within the page itself.
        val fresh = page.filter { existingIds.add(it.id) }
        if (fresh.isEmpty()) return
        val start = items.size
        items.addAll(fresh)
        notifyItemRangeInserted(start, fresh.size)
        // Example: 1990 items plus a fresh page of 20 gives 2010, so an excess of 10 removes
        // positions 2000 to 2009.
        val excess = items.size - MAX_ITEMS
        if (excess > 0) {
            val from = items.size - excess
            repeat(excess) { items.removeAt(items.size - 1) }
            notifyItemRangeRemoved(from, excess)
        }
    }

    /**
     * Items keep the default dbId of 0 unless one was supplied. Only positive dbIds count, and the
     * last such item is the oldest loaded.
     */
    fun oldestLoadedDbId(): Long? = items.lastOrNull { it.dbId > 0L }?.dbId

    fun removeMessage(id: Long) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx == -1) return
        items.removeAt(idx)
        notifyItemRemoved(idx)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /** Последние строки журнала (с начала списка = новые). */
    fun snapshotTexts(limit: Int = 50): List<String> =
        items.take(limit.coerceAtLeast(0)).map { it.text }

    fun clearHighlight(id: Long) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx == -1) return
        items[idx].highlighted = false
        notifyItemChanged(idx)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val binding = ItemLogBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LogViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.bind(items[position])
        // With 100 items, binding any position from 90 to 99 calls the listener, and it can fire
        // again on every such bind.
        if (position >= items.size - LOAD_MORE_THRESHOLD) {
            loadMoreListener?.invoke()
        }
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    class LogViewHolder(
        private val binding: ItemLogBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: LogItem) {
            val context = binding.root.context
            // Errors take precedence over the device key, and the device key over the sent and
            // received colours. Other types use the request colour.
            val timeLabelColor = when {
                item.type == LogType.ERROR -> ThemeColors.statusError(context)
                item.deviceKey != null -> JournalDeviceColors.readableColor(context, item.deviceKey)
                item.type == LogType.SENT ->
                    JournalDeviceColors.readableColor(context, "sent")
                item.type == LogType.RECEIVED ->
                    JournalDeviceColors.readableColor(context, "received")
                else -> ThemeColors.logRequest(context)
            }
            val bodyColor = when (item.type) {
                LogType.ERROR -> ThemeColors.statusError(context)
                else -> ThemeColors.logAnswer(context)
            }
            binding.tvLogMessage.setTextColor(bodyColor)
            binding.tvLogMessage.text = JournalTextStyle.applyMetaSpans(context, item.text, timeLabelColor)

            // Recycled holders keep their old background, so unhighlighted rows explicitly reset
            // it to transparent.
            val bgColor = if (item.highlighted) {
                ThemeColors.journalHighlight(context)
            } else {
                ContextCompat.getColor(context, android.R.color.transparent)
            }
            binding.root.setBackgroundColor(bgColor)
        }
    }
}
