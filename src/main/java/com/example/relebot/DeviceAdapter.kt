/*
 * Holds the device list shown in a RecyclerView, tracks one selected device, and draws each row
 * through DeviceViewHolder. New lists arrive through the items setter, which copies them, moves
 * the selection onto the matching entry of the new list, and dispatches a DiffUtil diff so only
 * changed rows rebind. Row identity comes from a string key hashed into a Long id, and row clicks
 * go back to the two constructor callbacks.
 */
package com.example.relebot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.databinding.ItemDeviceBinding
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.util.DeviceChannelLabels

class DeviceAdapter(
    private val onDeviceClick: (Device) -> Unit,
    private val onSettingsClick: (Device) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    private val itemList = mutableListOf<Device>()
    /**
     * May hold a device that is not in itemList; rows compare against it with matches(), not by
     * reference.
     */
    private var selectedDevice: Device? = null

    init {
        setHasStableIds(true)
    }

    /**
     * The getter returns a copy, so callers cannot change itemList without going through a diff.
     */
    var items: List<Device>
        get() = itemList.toList()
        set(list) = setItemList(list)

    private fun setItemList(list: List<Device>) {
        // Both lists are copied before itemList is cleared, because the DiffUtil callback below
        // reads them afterwards and must still see the old contents.
        val previous = itemList.toList()
        val next = list.toList()

        itemList.clear()
        itemList.addAll(next)

        // Re-anchor selection, in priority order:
        //   1. a device that matches() the selected one
        //   2. same ip (only when the selected device is not an API device)
        //   3. same name: last resort, ambiguity resolved non-API-first below
        selectedDevice?.let { sel ->
            val byStableKey = itemList.firstOrNull { it.matches(sel) }
            if (byStableKey != null) {
                selectedDevice = byStableKey
            } else {
                val byChannelIp = if (!sel.isApi) itemList.firstOrNull { it.ip == sel.ip } else null
                val byName = itemList.filter { it.name == sel.name }.let { sameName ->
                    sameName.firstOrNull { !it.isApi } ?: sameName.firstOrNull()
                }
                selectedDevice = byChannelIp ?: byName
            }
        }

        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = previous.size
            override fun getNewListSize(): Int = next.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = previous[oldItemPosition]
                val newItem = next[newItemPosition]
                // API rows count as the same item only when their apiDeviceId values are equal; a
                // UDP row and an API row are never the same item, so a channel change shows as a
                // removal plus an insertion.
                return if (oldItem.isApi && newItem.isApi) {
                    oldItem.apiDeviceId == newItem.apiDeviceId
                } else {
                    !oldItem.isApi && !newItem.isApi &&
                        oldItem.ip == newItem.ip && oldItem.name == newItem.name
                }
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return previous[oldItemPosition] == next[newItemPosition]
            }
        })
        // This runs after itemList already holds the new list, so the notified positions agree
        // with what onBindViewHolder reads.
        diff.dispatchUpdatesTo(this)
    }

    fun setSelectedDevice(device: Device?) {
        val prev = selectedDevice
        selectedDevice = device
        // Swaps in the list's own matching instance when there is one, otherwise keeps the device
        // passed in.
        device?.let { sel -> selectedDevice = itemList.firstOrNull { it.matches(sel) } ?: sel }
        // The old and new rows are both redrawn so the highlight moves; a device that is not in
        // the list (index -1) is skipped.
        prev?.let { p ->
            indexOfDevice(p).takeIf { it != -1 }?.let(::notifyItemChanged)
        }
        selectedDevice?.let { s -> indexOfDevice(s).takeIf { it != -1 }?.let(::notifyItemChanged) }
    }

    private fun indexOfDevice(device: Device): Int = itemList.indexOfFirst { it.matches(device) }

    /**
     * The comparison ignores case, and when a UDP device and an API device share a name, the UDP
     * one is returned.
     */
    fun findDeviceByName(name: String): Device? {
        val sameName = itemList.filter { it.name.equals(name, ignoreCase = true) }
        return sameName.firstOrNull { !it.isApi } ?: sameName.firstOrNull()
    }

    fun findDeviceByIp(ip: String): Device? {
        return itemList.firstOrNull { it.ip == ip }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemDeviceBinding.inflate(inflater, parent, false)
        return DeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = itemList[position]
        // The selected flag is worked out again on every bind, so setSelectedDevice only has to
        // notify positions.
        holder.bind(device, selectedDevice?.matches(device) == true, onDeviceClick, onSettingsClick)
    }

    override fun getItemCount(): Int = itemList.size

    override fun getItemId(position: Int): Long =
        stableItemKey(itemList[position]).toStableLong()

    /**
     * A missing apiDeviceId becomes an empty segment and a missing port becomes 0, so every device
     * gets a key.
     */
    private fun stableItemKey(device: Device): String =
        if (device.isApi) "api|${device.apiDeviceId ?: ""}|${device.name}"
        else "udp|${device.ip}|${device.name}|${device.port ?: 0}"

    /**
     * Runs two xor-multiply hashes over the characters with different seeds; Long overflow wraps
     * silently, and different keys can produce the same id.
     */
    private fun String.toStableLong(): Long {
        var h1 = 0xDEADBEEFL
        var h2 = 0x41C6CE57L
        for (ch in this) {
            val c = ch.code.toLong()
            h1 = (h1 xor c) * 16777619L
            h2 = (h2 xor c) * 16777619L
        }
        // The shift keeps only h1's low 32 bits, in the high half, and the mask puts h2's low 32
        // bits in the low half.
        return (h1 shl 32) or (h2 and 0xffffffffL)
    }

    class DeviceViewHolder(private val binding: ItemDeviceBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(device: Device, isSelected: Boolean, onClick: (Device) -> Unit, onSettingsClick: (Device) -> Unit) {
            binding.tvName.text = device.name

            val ctx = binding.root.context
            binding.tvName.setTextColor(
                if (device.isOnline) ThemeColors.statusOk(ctx) else ThemeColors.textMuted(ctx)
            )
            binding.tvIp.text = DeviceChannelLabels.subtitle(device)

            binding.root.setBackgroundColor(
                if (isSelected) ColorUtils.setAlphaComponent(ThemeColors.accent(ctx), 102)
                else ThemeColors.journalHighlight(ctx)
            )
            binding.viewSelectedUnderline.setBackgroundColor(ThemeColors.accent(ctx))
            binding.viewSelectedUnderline.visibility = if (isSelected) View.VISIBLE else View.GONE

            // Listeners are set again on each bind so a recycled holder reports the device it now
            // shows.
            binding.root.setOnClickListener { onClick(device) }
            binding.btnDeviceSettings.setOnClickListener { onSettingsClick(device) }
        }
    }
}
