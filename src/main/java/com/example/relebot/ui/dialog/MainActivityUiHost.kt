package com.example.relebot.ui.dialog

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope

import com.example.relebot.Device
import com.example.relebot.DeviceAdapter
import com.example.relebot.LogAdapter
import com.example.relebot.api.ApiDevice
import com.example.relebot.api.DeviceOtaResultResponse
import com.example.relebot.api.OtaTerminalPoll
import com.example.relebot.api.PushNotification
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.DeviceStatus
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.model.SensorCombineMode
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.service.ApiAccountService
import com.example.relebot.service.DeviceSettingsService
import com.example.relebot.service.DryContactsWrite
import com.example.relebot.service.IrRemoteService
import com.example.relebot.service.SensorChannelWrite
import com.example.relebot.service.UtilityService
import com.example.relebot.ui.presenter.JournalLogger

import org.json.JSONObject

/**
 * Узкий набор зависимостей хоста для диалогов.
 */
interface MainActivityUiHost {
    /**
     * The host exposes the activity and its lifecycle scope so dialogs can inflate views and
     * launch coroutines without holding the full activity type.
     */
    val hostActivity: AppCompatActivity
    val hostLifecycleScope: LifecycleCoroutineScope

    val deviceAdapter: DeviceAdapter
    val journalAdapter: LogAdapter
    val journalLogger: JournalLogger

    var currentDevice: Device?
    var currentSocketCount: Int
    val hasSelectedDevice: Boolean

    val deviceSettingsService: DeviceSettingsService
    val utilityService: UtilityService
    val irRemoteService: IrRemoteService
    val apiAccountService: ApiAccountService

    val pushNotifications: MutableList<PushNotification>
    val readPushIds: MutableSet<Int>
    var pushTotal: Int
    val isRozSwitchBatchBusy: Boolean

    fun addLogMessage(message: String)

    fun selectDeviceAndRequestStatus(device: Device)
    /**
     * This is the suspending counterpart of selectDeviceAndRequestStatus, for callers that must
     * wait for it to finish before continuing.
     */
    suspend fun selectDeviceAndRequestStatusAwait(device: Device)
    fun applyDeviceUpdate(original: Device, updated: Device)
    fun updateDeviceNameInList(device: Device, newName: String)
    fun removeApiDeviceFromList(apiDeviceId: String)
    fun showDeviceSaveFailed(device: Device)
    fun setDeviceOnline(device: Device, online: Boolean)
    fun loadDevicePort(deviceIp: String): Int?
    fun requestWifiStatePermission(ssid: String, password: String)

    /**
     * onClosed is optional. Passing null means no callback runs when the screen closes.
     */
    fun openDeviceSettings(onClosed: (() -> Unit)? = null)
    /**
     * Each automation screen focuses socket 1 unless the caller names another.
     * openAutomationEvents takes no onClosed callback.
     */
    fun openAutomationSchedule(focusSocket: Int = 1, onClosed: (() -> Unit)? = null)
    fun openAutomationSingleTime(focusSocket: Int = 1, onClosed: (() -> Unit)? = null)
    fun openAutomationSignals(focusSocket: Int = 1, onClosed: (() -> Unit)? = null)
    fun openAutomationMeasurements(focusSocket: Int = 1, onClosed: (() -> Unit)? = null)
    fun openAutomationEvents(focusSocket: Int = 1)
    fun showUtilitiesDialog(device: Device)
    fun showGraphsDialog(device: Device, initialSensor: String? = null)
    fun showIrRemoteSetupDialog(device: Device, socket: Int?, action: Boolean?)

    fun fetchPushHistory()
    fun refreshPushUi()
    /**
     * Each mark call has a finish counterpart that takes the same id or ids. ok reports whether
     * the operation succeeded.
     */
    fun markPushDeleteInFlight(id: Int)
    fun finishPushDeleteInFlight(id: Int, ok: Boolean)
    fun markPushClearInFlight(ids: Collection<Int>)
    fun finishPushClearInFlight(ids: Collection<Int>, ok: Boolean)
    fun navigateToLogin()
    fun updateApiStatusBar()
    fun updatePushBadge()

    fun requestOtaFirmwareUpdate(device: Device)
    fun requestOtaCheckUpdates(device: Device, currentVerPo: String?)
    fun requestOtaBinFilePicker(deviceIp: String)
    fun requestOtaOpenBrowser(device: Device)

    fun startScan()

    fun cancelInFlightCommandWait()
    fun applyListSelection(device: Device?, scrollIntoView: Boolean = true)
    suspend fun warmShellCaches(device: Device)
    fun updateDeviceProtocolVersion(device: Device, jsonStr: String): Device
    fun showDeviceUnavailable(device: Device)

    suspend fun requestStatus(device: Device): DeviceStatus?
    suspend fun requestSchedulePool(device: Device): SchedulePool?
    suspend fun requestAutomationRR(device: Device): AutomationRRResponse?
    suspend fun requestAutomationFlags(device: Device): AutomationRRResponse?
    suspend fun requestAutomationDRAll(device: Device): AutomationDrResponse?

    /**
     * Only the device and the first five lists are required. The event lists default to empty, and
     * flagsBaseline and contacts default to null.
     */
    suspend fun sendAutomationRWFromArrays(
        device: Device,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        flagsBaseline: AutomationFlagsWwPatch.Baseline? = null,
        tempEvt: List<Int> = emptyList(),
        vlagaEvt: List<Int> = emptyList(),
        svetEvt: List<Int> = emptyList(),
        ddvigEn: List<Int> = emptyList(),
        rozEvt: List<Int> = emptyList(),
        odnEvt: List<Int> = emptyList(),
        contacts: DryContactsWrite? = null,
    ): Boolean

    /**
     * This takes per-socket controls in place of the parallel lists used by
     * sendAutomationRWFromArrays.
     */
    suspend fun sendAutomationRW(
        device: Device,
        socketControls: List<AutomationSocketControls>,
        flagsBaseline: AutomationFlagsWwPatch.Baseline? = null,
        contacts: DryContactsWrite? = null,
    ): Boolean

    /**
     * The events form's flags write: the same RW as sendAutomationRW, but a refused or failed write
     * throws, so the caller stops before its SIR patch and keeps the form open.
     */
    suspend fun sendAutomationFlagsPatch(
        device: Device,
        flagsBaseline: AutomationFlagsWwPatch.Baseline?,
        socketControls: List<AutomationSocketControls>,
        contacts: DryContactsWrite?,
    ) {
        check(sendAutomationRW(device, socketControls, flagsBaseline, contacts)) { "Запись флагов автоматики не подтверждена" }
    }

    suspend fun sendScheduleRw(
        device: Device,
        channel: Int,
        periods: List<Triple<Int, Int, Int>>,
    ): Boolean

    /**
     * daysMask defaults to 127, which sets all seven low bits (0b1111111).
     */
    suspend fun sendSingleTimeRw(
        device: Device,
        channel: Int,
        startTime: Int,
        endTime: Int,
        daysMask: Int = 127,
    ): Boolean

    suspend fun sendAutomationDW(
        device: Device,
        type: AutomationType,
        uslovie: List<Int>,
        value: List<Int>,
        action: List<Int>,
        gister: List<Int>,
    ): Boolean

    /**
     * baseline defaults to null and the event lists default to empty. Callers that only change the
     * enable lists and sensor channels can omit them.
     */
    suspend fun sendAutomationDWAll(
        device: Device,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        temp: SensorChannelWrite,
        vlaga: SensorChannelWrite,
        svet: SensorChannelWrite,
        sensorCombine: List<Int>,
        baseline: AutomationDrResponse? = null,
        tempEvt: List<Int> = emptyList(),
        vlagaEvt: List<Int> = emptyList(),
        svetEvt: List<Int> = emptyList(),
    ): Boolean

    /**
     * Every socket's sensor slots in one save: the DW write (flags, both rules, combine modes),
     * then the slots' SIR rows against actFlags. true once the device confirmed the DW write.
     */
    suspend fun saveAutomationMeasurements(
        device: Device,
        socketCount: Int,
        socketSlots: List<List<SensorTypeSlot>>,
        groupModes: List<SensorCombineMode>,
        baseline: AutomationDrResponse?,
        actFlags: AutomationActFlags.State?,
    ): Boolean

    suspend fun sendAutomationActPatch(device: Device, actPatch: JSONObject): Boolean
    suspend fun sendDeviceTz(device: Device, tzMinutes: Int): Boolean
    /**
     * Sends the command named by its DevMsg to the selected device and returns the raw reply.
     * Without a selected device or a reply it throws.
     */
    suspend fun sendSelectedIpCommand(command: String, timeoutMs: Long = 5_000L): String
    /** The devices' stored automation state, read through the host's services. */
    val deviceRepository: DeviceRepository
    /**
     * timeoutMs defaults to 5_000, which is five seconds. The result comes back as a String, or null
     * when no reply arrives.
     */
    suspend fun executeDeviceCommand(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        timeoutMs: Long = 5_000L,
    ): String?

    fun logSent(deviceName: String?, deviceIp: String?, command: String, message: String? = null)
    fun logReceived(deviceName: String?, deviceIp: String?, jsonStr: String)
    fun logError(deviceName: String?, deviceIp: String?, errorMessage: String)

    fun showMessageDialog(title: String, message: String)

    fun rememberConfirmedRoz(roz: List<Int>)
    fun setSuppressRozListeners(suppress: Boolean)
    /**
     * Every list defaults to null, so a caller passes only the indicators it has values for.
     * contactEn holds one list per entry instead of a flat list.
     */
    fun updateAutomationIndicators(
        device: Device,
        rozRasp: List<Int>? = null,
        gradusEn: List<Int>? = null,
        vlagaEn: List<Int>? = null,
        svetEn: List<Int>? = null,
        odnRasp: List<Int>? = null,
        contactEn: List<List<Int>>? = null,
    )

    suspend fun fetchApiDevices(): List<ApiDevice>?
    /**
     * sinceEpochMs is a Unix epoch time in milliseconds. session may be null.
     */
    suspend fun fetchDeviceOtaResult(deviceId: String, sinceEpochMs: Long, session: String?): DeviceOtaResultResponse?
    suspend fun fetchDeviceOtaResultBySession(sinceEpochMs: Long, session: String?): DeviceOtaResultResponse?
    /** The cloud's last OTA result of session for targetVersion; null while there is none. */
    suspend fun pollOtaTerminalFromServer(device: Device, session: String, targetVersion: String): OtaTerminalPoll?
}

/** Per-socket state of a listed device, found by its command identity. */
interface DeviceRepository {
    /**
     * The TEMP, HUM and LIGHT slots (in that order) of socket socketIndex (0-based): flags and rules
     * as the device holds them; empty slots when the device is not listed or does not answer.
     */
    suspend fun readSocketSlots(deviceId: String, socketIndex: Int, rozNames: List<String>): MutableList<SensorTypeSlot>
}
