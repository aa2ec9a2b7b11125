/*
 * Shows the host's shared journal feed in a full-screen, transparent-backed dialog and keeps the
 * window in step with that feed while it is open. show() builds the window, binds the host's
 * adapter and logger to the new recycler, and registers an observer that toggles the empty label.
 * Scrolling to the bottom asks the adapter for older rows, and the copy and clear buttons act on
 * the same adapter. Everything attached in show() is detached again in the dismiss listener,
 * because the adapter and logger outlive the window.
 */
package com.example.relebot.ui.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.databinding.DialogJournalBinding

/**
 * Окно журнала: лента хоста (LogAdapter), подгрузка старых записей, копирование и очистка.
 */
class JournalDialogController(
    private val host: MainActivityUiHost
) {
    private val activity: AppCompatActivity get() = host.hostActivity
    /**
     * The window currently open, or null. It is cleared only by that same window's dismiss
     * listener.
     */
    private var dialog: AlertDialog? = null

    fun show() {
        // A second call while the window is up does nothing, so the shared adapter and logger are
        // never bound to two recyclers.
        if (dialog?.isShowing == true) return
        val binding = DialogJournalBinding.inflate(activity.layoutInflater)
        val dialog = AlertDialog.Builder(activity).setView(binding.root).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        this.dialog = dialog

        val adapter = host.journalAdapter
        val recycler = binding.recyclerJournal
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        // New lines are posted to this recycler (auto-scroll to the top) while the window is open.
        host.journalLogger.attachRecycler(recycler)

        // Keeps the empty label in step with the adapter's item count. It is called once here, on
        // every adapter change and after a clear.
        fun updateEmpty() {
            binding.tvJournalEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
        val observer = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = updateEmpty()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmpty()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmpty()
        }
        adapter.registerAdapterDataObserver(observer)
        updateEmpty()

        // Older pages: the oldest rows are at the bottom, so reaching the end asks for more.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A positive dy means a downward scroll, and canScrollVertically(1) being false
                // means no further scrolling down is possible.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    adapter.loadMoreListener?.invoke()
                }
            }
        })

        binding.btnCopyJournal.setOnClickListener {
            // Copies every line in the adapter, one per line, or shows a toast and copies nothing
            // if there are none.
            val lines = adapter.snapshotTexts()
            if (lines.isEmpty()) {
                Toast.makeText(activity, "Журнал пуст", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("journal", lines.joinToString("\n")))
            Toast.makeText(activity, "Журнал скопирован", Toast.LENGTH_SHORT).show()
        }
        binding.btnClearJournal.setOnClickListener {
            // After confirmation the logger clears its rows, and the label is refreshed directly.
            MessageDialogHelper.showClearJournal(activity, adapter) {
                host.journalLogger.clearAll()
                updateEmpty()
            }
        }
        // A tap outside the panel closes the window; the panel itself is clickable and keeps taps.
        binding.journalBackdrop.setOnClickListener { dialog.dismiss() }

        // Undoes every binding made in show(). The identity check stops a late dismiss of an older
        // window from clearing the field for a newer one.
        dialog.setOnDismissListener {
            host.journalLogger.attachRecycler(null)
            adapter.unregisterAdapterDataObserver(observer)
            recycler.adapter = null
            if (this.dialog === dialog) this.dialog = null
        }
        dialog.show()
        // Full-screen size lets the backdrop cover the whole screen and catch taps outside the
        // panel.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
