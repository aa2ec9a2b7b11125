/*
 * Shows the host's push notification list in a full-screen dialog, filtered by device and date and
 * sorted newest first. renderList reads the host's list and the two spinner selections, fills the
 * adapter, updates the counter and marks what it shows as read in the host. The render field holds
 * the open window's renderList, so show(), refresh() and the delete callbacks all redraw through
 * it and do nothing once the window is closed. Deletes are optimistic: the host's list and total
 * change at once, the server call runs in the host's lifecycle scope, and on failure the removed
 * items and the old total are put back.
 */
package com.example.relebot.ui.dialog

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.R
import com.example.relebot.api.PushNotification
import com.example.relebot.databinding.DialogPushHistoryBinding
import com.example.relebot.databinding.ItemPushBinding
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.PushNotificationsOrder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Окно истории push-уведомлений: фильтры по устройству и дате, отметка прочитанных,
 * удаление одного (смахиванием) и очистка всей истории на сервере.
 */
class PushHistoryDialogController(
    private val host: MainActivityUiHost
) {
    private val activity: AppCompatActivity get() = host.hostActivity
    private var dialog: AlertDialog? = null
    /**
     * Set in show() and reset on dismiss. Every redraw outside show() goes through this field.
     */
    private var render: (() -> Unit)? = null

    /** Фильтр по дате: null — без ограничения. */
    private enum class DateFilter(val label: String, val days: Int?) {
        /**
         * The date spinner is built from values() and read back by position, so the enum order is
         * the spinner order. A days value of 0 means since local midnight, a positive value means
         * the last N days, and null means no limit.
         */
        ALL("Все даты", null),
        TODAY("Сегодня", 0),
        WEEK("За 7 дней", 7),
        MONTH("За 30 дней", 30),
    }

    fun show() {
        // Opening again while the window is up (a notification tap, the first fetch) only
        // refreshes it.
        if (dialog?.isShowing == true) {
            render?.invoke()
            return
        }
        val binding = DialogPushHistoryBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity).setView(binding.root).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        this.dialog = dialog

        // Device filter: "all" plus every device that has a push in the list, by its name when known.
        val deviceIds: List<String?> = listOf<String?>(null) +
            host.pushNotifications.mapNotNull { it.device_id?.takeIf { id -> id.isNotBlank() } }.distinct()
        // Position 0 is null for "all devices", so device ids and labels share the same positions.
        binding.spFilterDevice.adapter = spinnerAdapter(
            deviceIds.map { id -> if (id == null) "Все устройства" else deviceLabel(id) },
        )
        binding.spFilterDate.adapter = spinnerAdapter(DateFilter.values().map { it.label })

        // Ids that were unread when shown in this window stay highlighted until it closes.
        val newIds = mutableSetOf<Int>()
        // The adapter holds this same set, so ids added by renderList show bold on the next bind.
        val adapter = PushAdapter(newIds)
        binding.recyclerPush.layoutManager = LinearLayoutManager(activity)
        binding.recyclerPush.adapter = adapter

        fun renderList() {
            // An out-of-range selection, such as no selection, falls back to all devices and all
            // dates.
            val device = deviceIds.getOrNull(binding.spFilterDevice.selectedItemPosition)
            val date = DateFilter.values().getOrElse(binding.spFilterDate.selectedItemPosition) { DateFilter.ALL }
            val shown = PushNotificationsOrder.sortNewestFirst(
                filter(host.pushNotifications, device, sinceMillis(date, System.currentTimeMillis())),
            )
            // Unread is worked out before the ids join newIds. newIds only grows, so a row stays
            // highlighted after it is marked read until the window closes.
            val unread = shown.map { it.id }.filter { it !in host.readPushIds }
            newIds.addAll(unread)
            adapter.submit(shown)
            binding.tvPushEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
            // The total is the larger of the server total and the loaded count. For example, 3
            // shown with pushTotal 40 and 25 loaded gives "3 из 40".
            binding.tvPushCount.text =
                "${shown.size} из ${maxOf(host.pushTotal, host.pushNotifications.size)}"
            // What the window shows counts as read: the badge and the session copy follow.
            if (unread.isNotEmpty()) {
                host.readPushIds.addAll(unread)
                host.refreshPushUi()
            }
        }
        render = ::renderList

        val onFilter = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = renderList()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.spFilterDevice.onItemSelectedListener = onFilter
        binding.spFilterDate.onItemSelectedListener = onFilter

        // Swipe in either direction deletes the row, and onMove returns false so rows cannot be
        // dragged.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // A holder with no adapter position yields null from getOrNull, so nothing is
                // deleted. The row leaves the list when deleteOne redraws.
                adapter.items.getOrNull(viewHolder.bindingAdapterPosition)?.let { deleteOne(it) }
            }
        }).attachToRecyclerView(binding.recyclerPush)

        // With an empty list no confirmation is shown.
        binding.btnDeleteAllPush.setOnClickListener {
            if (host.pushNotifications.isEmpty()) return@setOnClickListener
            AlertDialog.Builder(activity)
                .setTitle("Удалить все уведомления?")
                .setMessage("История уведомлений будет очищена на сервере.")
                .setPositiveButton("Удалить") { _, _ -> clearAll() }
                .setNegativeButton("Отмена", null)
                .show()
        }
        binding.btnClosePush.setOnClickListener { dialog.dismiss() }
        binding.pushHistoryBackdrop.setOnClickListener { dialog.dismiss() }
        // The identity check stops a late dismiss of an older window from clearing the state of a
        // newer one.
        dialog.setOnDismissListener {
            if (this.dialog === dialog) {
                this.dialog = null
                render = null
            }
        }

        // The list is filled before show(), so the window opens with content.
        renderList()
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** An open window shows the list as the latest fetch left it. */
    fun refresh() {
        render?.invoke()
    }

    /** Удаление одного push: сразу из списка, на сервере — в фоне; при ошибке возвращается. */
    private fun deleteOne(push: PushNotification) {
        host.markPushDeleteInFlight(push.id)
        host.pushNotifications.removeAll { it.id == push.id }
        host.pushTotal = (host.pushTotal - 1).coerceAtLeast(0)
        host.refreshPushUi()
        render?.invoke()
        host.hostLifecycleScope.launch {
            val ok = host.apiAccountService.deletePush(push.id)
            host.finishPushDeleteInFlight(push.id, ok)
            if (!ok) {
                host.pushNotifications.add(push)
                host.pushTotal += 1
                host.refreshPushUi()
                render?.invoke()
                Toast.makeText(activity, "Не удалось удалить уведомление", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Очистка всей истории; id заблокированы до ответа сервера, при ошибке список восстанавливается. */
    private fun clearAll() {
        // The list and total are saved first, so a failed clear restores both exactly. All ids
        // stay in flight until the server answers.
        val removed = host.pushNotifications.toList()
        val ids = removed.map { it.id }
        val total = host.pushTotal
        host.markPushClearInFlight(ids)
        host.pushNotifications.clear()
        host.pushTotal = 0
        host.refreshPushUi()
        render?.invoke()
        host.hostLifecycleScope.launch {
            val ok = host.apiAccountService.clearPushHistory()
            host.finishPushClearInFlight(ids, ok)
            if (!ok) {
                host.pushNotifications.addAll(removed)
                host.pushTotal = total
                host.refreshPushUi()
                render?.invoke()
                Toast.makeText(activity, "Не удалось очистить историю", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun spinnerAdapter(labels: List<String>): ArrayAdapter<String> =
        ArrayAdapter(activity, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }

    /**
     * Falls back to the raw id when no known device has that API id.
     */
    private fun deviceLabel(deviceId: String): String =
        host.deviceAdapter.items.firstOrNull { it.apiDeviceId == deviceId }?.name ?: deviceId

    /**
     * Inner, so binding can use deviceLabel. highlighted is the live newIds set of the open
     * window.
     */
    private inner class PushAdapter(
        private val highlighted: Set<Int>,
    ) : RecyclerView.Adapter<PushAdapter.Holder>() {
        var items: List<PushNotification> = emptyList()
            private set

        fun submit(list: List<PushNotification>) {
            items = list
            // Rebinds every row, so highlight and label changes show after each render.
            notifyDataSetChanged()
        }

        inner class Holder(val binding: ItemPushBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemPushBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val push = items[position]
            val b = holder.binding
            b.tvPushItemTitle.text = push.title?.takeIf { it.isNotBlank() } ?: "Уведомление"
            b.tvPushItemTitle.setTypeface(null, if (push.id in highlighted) Typeface.BOLD else Typeface.NORMAL)
            b.tvPushItemBody.text = push.body.orEmpty()
            b.tvPushItemBody.visibility = if (push.body.isNullOrBlank()) View.GONE else View.VISIBLE
            // A push whose time can be parsed is shown as day.month.year hours:minutes in the
            // local zone. Otherwise the raw sent_at text is used, and a null one is dropped by
            // listOfNotNull.
            val time = PushNotificationsOrder.sentAtMillis(push)?.let {
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(it))
            } ?: push.sent_at
            b.tvPushItemTime.text = listOfNotNull(time, push.device_id?.let { deviceLabel(it) }).joinToString(" · ")
            // New (unread until now) rows get the journal's highlight background.
            b.root.setBackgroundColor(
                if (push.id in highlighted) ThemeColors.journalHighlight(b.root.context) else 0,
            )
        }
    }

    /** Start of the date window in ms: "today" is since local midnight, otherwise now minus N days. */
    private fun sinceMillis(filter: DateFilter, nowMillis: Long): Long? {
        // WEEK gives now minus 604,800,000 ms. TODAY sets the calendar, in the default time zone,
        // back to 00:00:00.000 of the current day.
        val days = filter.days ?: return null
        if (days > 0) return nowMillis - days * 24L * 60 * 60 * 1000
        return Calendar.getInstance().apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /** Device filter (null = all) and date window (null = all); a push without a time is outside any window. */
    private fun filter(items: List<PushNotification>, deviceId: String?, since: Long?): List<PushNotification> =
        items.filter { push ->
            (deviceId == null || push.device_id == deviceId) &&
                (since == null || (PushNotificationsOrder.sentAtMillis(push) ?: Long.MIN_VALUE) >= since)
        }
}
