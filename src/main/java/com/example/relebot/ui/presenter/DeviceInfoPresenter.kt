/*
 * Pushes device status into the main screen's views. showDeviceInfo first works out which Device a
 * status belongs to, updating the host's device list, currentDevice and list selection. It then
 * fills in the title, subtitle, readings, socket switches, automation chips and signal rows. Every
 * programmatic write to a socket switch's checked state is wrapped in
 * host.setSuppressRozListeners(true/false). Automation flags are cached per field, so a partial
 * update keeps earlier values. clearDeviceInfo resets everything through these same methods.
 */
package com.example.relebot.ui.presenter

import android.view.View
import android.widget.LinearLayout
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.databinding.ActivityMainBinding
import com.example.relebot.domain.model.ChannelLabels
import com.example.relebot.domain.model.DeviceStatus
import com.example.relebot.ui.dialog.MainActivityUiHost
import com.example.relebot.ui.util.AutomationChipHelper
import com.example.relebot.ui.util.DeviceChannelLabels
import java.util.Locale

/**
 * Keeps no device state of its own apart from the automation caches; currentDevice, the device
 * list and the socket count live on the host.
 */
class DeviceInfoPresenter(
    private val binding: ActivityMainBinding,
    private val host: MainActivityUiHost
) {

    /**
     * Last automation lists seen. updateAutomationIndicators overwrites only the arguments passed
     * non-null, so a call carrying only rozRasp leaves the other five as they were.
     */
    private var cachedRozRasp: List<Int> = emptyList()
    private var cachedGradusEn: List<Int> = emptyList()
    private var cachedVlagaEn: List<Int> = emptyList()
    private var cachedSvetEn: List<Int> = emptyList()
    private var cachedOdnRasp: List<Int> = emptyList()
    private var cachedContactEn: List<List<Int>> = emptyList()

    /**
     * Shows as many socket rows as the device reports. The row count is rozCount when positive,
     * otherwise the size of roz, and in both cases it is capped at five. For example, rozCount=3
     * gives 3 rows; a null rozCount with 7 roz values gives 5; null with an empty roz gives 1.
     */
    fun applyRozState(roz: List<Int>, rozCount: Int? = null, rozNames: List<String>? = null) {
        host.setSuppressRozListeners(true)
        val rows = listOf(binding.rozRow1, binding.rozRow2, binding.rozRow3, binding.rozRow4, binding.rozRow5)
        val switches = listOf(binding.switchRoz1, binding.switchRoz2, binding.switchRoz3, binding.switchRoz4, binding.switchRoz5)
        // While a batch is busy, visible switch states and the confirmed roz are left untouched.
        // Hidden switches are still unchecked.
        val batchBusy = host.isRozSwitchBatchBusy
        val visibleCount = when {
            rozCount != null && rozCount > 0 -> minOf(rozCount, rows.size)
            roz.isNotEmpty() -> minOf(roz.size, rows.size)
            else -> 1
        }
        // The host's socket count is updated before the rows change, and it is updated even during
        // a batch.
        host.currentSocketCount = visibleCount
        rows.forEachIndexed { index, row ->
            val visible = index < visibleCount
            row.visibility = if (visible) View.VISIBLE else View.GONE
            (row.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.weight = if (visible) 1f else 0f
                row.layoutParams = it
            }
            switches[index].visibility = if (visible) View.VISIBLE else View.GONE
            if (!visible) {
                switches[index].isChecked = false
                return@forEachIndexed
            }
            if (!batchBusy) {
                // Only the value 1 counts as on; a roz list shorter than the visible rows leaves
                // the extra switches off.
                switches[index].isChecked = roz.getOrNull(index) == 1
            }
        }
        // Labels are refreshed for all five rows, hidden ones included.
        applyRozNameLabels(effectiveRozNames(rozNames))
        // An empty list, as sent by clearDeviceInfo, is never remembered as confirmed.
        if (!batchBusy && roz.isNotEmpty()) {
            host.rememberConfirmedRoz(roz)
        }
        host.setSuppressRozListeners(false)
    }

    /**
     * Uses the status names if any are custom, else the current device's names if any of those are
     * custom, else the status names as given, which may be null.
     */
    private fun effectiveRozNames(statusNames: List<String>?): List<String>? =
        if (ChannelLabels.hasAnyCustom(statusNames)) statusNames
        else host.currentDevice?.rozNames?.takeIf { ChannelLabels.hasAnyCustom(it) } ?: statusNames

    fun applyRozNameLabels(rozNames: List<String>?) {
        val labels = arrayOf(
            binding.tvRozName1,
            binding.tvRozName2,
            binding.tvRozName3,
            binding.tvRozName4,
            binding.tvRozName5
        )
        // ChannelLabels.roz supplies each label from its index, including when rozNames is null.
        labels.forEachIndexed { i, tv ->
            tv.text = ChannelLabels.roz(rozNames, i)
        }
    }

    fun setRozSwitchesInteractive(enabled: Boolean) {
        listOf(
            binding.switchRoz1,
            binding.switchRoz2,
            binding.switchRoz3,
            binding.switchRoz4,
            binding.switchRoz5
        ).forEach { it.isEnabled = enabled }
    }

    /**
     * Sets one switch without firing its listener; an index outside 0..4 is ignored and the
     * suppression flag is not touched.
     */
    fun setRozSwitchChecked(index: Int, isOn: Boolean) {
        val switches = listOf(
            binding.switchRoz1,
            binding.switchRoz2,
            binding.switchRoz3,
            binding.switchRoz4,
            binding.switchRoz5
        )
        if (index !in switches.indices) return
        host.setSuppressRozListeners(true)
        switches[index].isChecked = isOn
        host.setSuppressRozListeners(false)
    }

    fun clearDeviceInfo() {
        // Cleared first, so the labels below do not fall back to this device's custom names.
        host.currentDevice = null
        updateDeviceHeader(null)
        binding.tvValueGradus.text = "-"
        binding.tvValueVlaga.text = "-"
        binding.tvValueSvet.text = "-"
        // Null raw and active values make every signal read as unused, so all three show the off
        // style dimmed with default IN names.
        updateSignalsStatus(emptyList(), null, null, null)
        // Empty lists rather than nulls are passed so that the caches are actually reset and all
        // chips turn off.
        updateAutomationIndicators(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        // With an empty list a single row stays visible, unchecked.
        applyRozState(emptyList())
    }

    fun setDeviceTitle(name: String) {
        binding.tvDeviceInfoTitle.text = name
    }

    /**
     * A null device restores the default title, hides the subtitle and resets the socket labels.
     */
    fun updateDeviceHeader(device: Device?) {
        if (device == null) {
            binding.tvDeviceInfoTitle.text = host.hostActivity.getString(R.string.device_info_title)
            binding.tvDeviceInfoSubtitle.text = ""
            binding.tvDeviceInfoSubtitle.visibility = View.GONE
            applyRozNameLabels(null)
            return
        }
        binding.tvDeviceInfoTitle.text = device.name
        binding.tvDeviceInfoSubtitle.text = deviceChannelLabel(device)
        binding.tvDeviceInfoSubtitle.visibility = View.VISIBLE
        applyRozNameLabels(device.rozNames)
    }

    private fun deviceChannelLabel(device: Device): String =
        DeviceChannelLabels.subtitle(device)

    /**
     * Resolves the device in a fixed order. First comes a list entry with the same IP, then the
     * current device when it has that IP, then a list entry with the same name, and last a newly
     * built Device. Only after that are the views filled in.
     */
    fun showDeviceInfo(status: DeviceStatus, fromIp: String? = null, statusJson: String? = null) {
        val statusDeviceName = status.name.trim()
        val currentDev: Device? = host.currentDevice

        var effectiveCurrentDevice: Device? = currentDev
        // The protocol version is refreshed only when both JSON and a current device exist. The
        // result is used for the comparisons below and is stored only by the branches that assign
        // it.
        if (statusJson != null && currentDev != null) {
            effectiveCurrentDevice = host.updateDeviceProtocolVersion(currentDev, statusJson)
        }

        if (fromIp != null) {
            val matchedDevice = host.deviceAdapter.items.find { it.ip == fromIp }
            if (matchedDevice != null) {
                // If the trimmed name differs, ignoring case, the entry is renamed and marked
                // online. Otherwise it is only marked online if it was offline. Either way, a
                // fresh list is assigned to the adapter.
                if (statusDeviceName.isNotEmpty() && !statusDeviceName.equals(matchedDevice.name.trim(), ignoreCase = true)) {
                    val updated = matchedDevice.copy(name = statusDeviceName, isOnline = true)
                    val index = host.deviceAdapter.items.indexOfFirst { it.ip == fromIp }
                    if (index != -1) host.deviceAdapter.items = host.deviceAdapter.items.toMutableList().also { it[index] = updated }
                } else if (!matchedDevice.isOnline) {
                    val updated = matchedDevice.copy(isOnline = true)
                    val index = host.deviceAdapter.items.indexOfFirst { it.ip == fromIp }
                    if (index != -1) host.deviceAdapter.items = host.deviceAdapter.items.toMutableList().also { it[index] = updated }
                }
                // Re-read after replacement, so currentDevice holds the updated copy rather than
                // matchedDevice.
                val updatedDevice = host.deviceAdapter.items.find { it.ip == fromIp }
                if (updatedDevice != null) { host.currentDevice = updatedDevice; host.applyListSelection(updatedDevice) }
                else {
                    val matchedDevice = host.deviceAdapter.items.find { it.ip == fromIp }
                    if (matchedDevice != null) { host.currentDevice = matchedDevice; host.applyListSelection(matchedDevice) }
                    else host.currentDevice = Device(statusDeviceName, fromIp, host.loadDevicePort(fromIp))
                }
            } else if (effectiveCurrentDevice != null && fromIp == effectiveCurrentDevice.ip) {
                // This IP is not in the list, so only currentDevice is updated and the adapter
                // list is left as is.
                if (statusDeviceName.isNotEmpty() && !statusDeviceName.equals(effectiveCurrentDevice.name.trim(), ignoreCase = true)) host.currentDevice = effectiveCurrentDevice.copy(name = statusDeviceName, isOnline = true)
                else if (!effectiveCurrentDevice.isOnline) host.currentDevice = effectiveCurrentDevice.copy(isOnline = true)
            } else {
                // For an unknown IP, a list entry with the same name is selected. Failing that, a
                // new Device is built with the stored port for that IP, and the event is logged.
                if (statusDeviceName.isNotEmpty()) {
                    val existing = host.deviceAdapter.findDeviceByName(statusDeviceName)
                    if (existing != null) { host.currentDevice = existing; host.applyListSelection(existing) }
                    else { host.currentDevice = Device(statusDeviceName, fromIp, host.loadDevicePort(fromIp)); host.addLogMessage("Получен ответ Status от устройства '$statusDeviceName' ($fromIp), устройство не в списке") }
                } else host.currentDevice = Device("Устройство", fromIp, host.loadDevicePort(fromIp))
            }
        } else if (statusDeviceName.isNotEmpty()) {
            // The selected device keeps the selection when the status bears its name, so a cloud
            // device is not swapped for its Wi‑Fi twin of the same name.
            val existing = effectiveCurrentDevice?.takeIf { statusDeviceName.equals(it.name.trim(), ignoreCase = true) }
                ?: host.deviceAdapter.findDeviceByName(statusDeviceName)
            // Reaching the else branch means the name matches neither the current device nor any
            // list entry.
            if (existing != null) { host.currentDevice = existing; host.applyListSelection(existing) }
            else if (effectiveCurrentDevice != null) {
                // In that case the status is logged and dropped before any view changes.
                if (!statusDeviceName.equals(effectiveCurrentDevice.name.trim(), ignoreCase = true)) { host.addLogMessage("Игнорируем ответ Status от '$statusDeviceName' (ожидалось '${effectiveCurrentDevice.name.trim()}'), IP не указан"); return }
            } else host.currentDevice = Device(statusDeviceName, "", null)
        } else if (effectiveCurrentDevice == null) host.currentDevice = Device("Устройство", "", null)

        val deviceToDisplay = host.currentDevice
        // A non-blank status name wins untrimmed, then the device name, then the default title
        // string.
        val displayName = when { status.name.isNotBlank() -> status.name; deviceToDisplay != null -> deviceToDisplay.name; else -> host.hostActivity.getString(R.string.device_info_title) }
        binding.tvDeviceInfoTitle.text = displayName
        // Without a device the subtitle keeps its previous text and visibility.
        if (deviceToDisplay != null) { binding.tvDeviceInfoSubtitle.text = deviceChannelLabel(deviceToDisplay); binding.tvDeviceInfoSubtitle.visibility = View.VISIBLE }

        // A missing reading shows "-", and so does a missing humidity or light value on the lines
        // below.
        binding.tvValueGradus.text = status.gradus?.let { host.hostActivity.getString(R.string.device_info_gradus, it) } ?: "-"
        binding.tvValueVlaga.text = status.vlaga?.let { host.hostActivity.getString(R.string.device_info_vlaga, it) } ?: "-"
        binding.tvValueSvet.text = status.svet?.let { formatLightLux(it) } ?: "-"
        
        // Sockets come first, since they rely on currentDevice for fallback names, which was set
        // above.
        applyRozState(status.roz, status.rozCount, status.rozNames)
        updateAutomationIndicators(status.rozRasp, status.gradusEn, status.vlagaEn, status.svetEn, status.odnRasp, status.contactEn)
        updateSignalsStatus(status.contactUse, status.contactRaw, status.contactActive, status.contactNames)
    }

    private fun updateSignalsStatus(
        contactUse: List<Int>,
        contactRaw: Int?,
        contactActive: Int?,
        contactNames: List<String>?
    ) {
        val nameViews = listOf(binding.tvSignalName1, binding.tvSignalName2, binding.tvSignalName3)
        val valueViews = listOf(binding.tvSignal1, binding.tvSignal2, binding.tvSignal3)
        // Signal names come from the status when any are custom, otherwise from the current
        // device. Missing or blank entries become IN1 to IN3.
        val signalNames = contactNames?.takeIf { ChannelLabels.hasAnyCustom(it) }
            ?: host.currentDevice?.contactNames
        nameViews.zip(valueViews).forEachIndexed { index, (nameTv, valueTv) ->
            val fallback = "IN${index + 1}"
            nameTv.text = (signalNames?.getOrNull(index)?.trim()).takeIf { !it.isNullOrEmpty() } ?: fallback
            // A signal counts as used only when both the raw and the active values were reported.
            val isUsed = contactRaw != null && contactActive != null
            val useOn = contactUse.getOrNull(index) == 1
            // Each bit of contactActive is a signal. For example, 5 (binary 101) makes signals 1
            // and 3 active and signal 2 inactive, provided their contactUse entry is 1.
            val active = isUsed && useOn && ((1 shl index) and (contactActive ?: 0)) != 0
            valueTv.text = if (active) "Есть" else "Нет"
            valueTv.setBackgroundResource(
                if (active) R.drawable.indicator_auto_on else R.drawable.indicator_auto_off
            )
            // Unused or disabled signals are dimmed to 0.65 alpha while keeping the off style.
            valueTv.alpha = when {
                !isUsed -> 0.65f
                !useOn -> 0.65f
                else -> 1f
            }
        }
    }

    // ── Индикаторы автоматики ────────────────────────────────────────

    fun updateAutomationIndicators(
        rozRasp: List<Int>? = null,
        gradusEn: List<Int>? = null,
        vlagaEn: List<Int>? = null,
        svetEn: List<Int>? = null,
        odnRasp: List<Int>? = null,
        contactEn: List<List<Int>>? = null
    ) {
        rozRasp?.let { cachedRozRasp = it }
        gradusEn?.let { cachedGradusEn = it }
        vlagaEn?.let { cachedVlagaEn = it }
        svetEn?.let { cachedSvetEn = it }
        odnRasp?.let { cachedOdnRasp = it }
        contactEn?.let { cachedContactEn = it }
        renderAutomationIndicators()
    }

    private fun renderAutomationIndicators() {
        // Each chip is on if any entry in its cached list is 1.
        AutomationChipHelper.apply(binding.viewAutoSchedule, cachedRozRasp.any { it == 1 })

        val hasSensors = cachedGradusEn.any { it == 1 } ||
            cachedVlagaEn.any { it == 1 } ||
            cachedSvetEn.any { it == 1 }
        AutomationChipHelper.apply(binding.viewAutoSensors, hasSensors)

        // Contact flags are per channel; one enabled entry in any channel turns the signal chip
        // on.
        val hasTriggers = cachedContactEn.any { channel -> channel.any { it == 1 } }
        AutomationChipHelper.apply(binding.viewAutoSignals, hasTriggers)

        // Both 1 and 2 count as an active once-schedule; any other value is off.
        val hasOnce = cachedOdnRasp.any { it == 1 || it == 2 }
        AutomationChipHelper.apply(binding.viewAutoOnce, hasOnce)
    }

    /**
     * Up to 9999 the value is shown whole; above that it is shown in thousands with one decimal,
     * e.g. 12345 becomes "12.3" with the larger unit. Locale.US keeps the decimal point a dot.
     */
    private fun formatLightLux(lux: Int): String {
        return if (lux <= 9999) "$lux Лк"
        else "%.1f КЛк".format(Locale.US, lux / 1000.0)
    }
}
