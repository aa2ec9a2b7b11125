/*
 * Runs the main screen: the device list, the block for the selected device, the socket switches,
 * the push badge and the entry points to every automation and settings dialog. It also implements
 * MainActivityUiHost, so the dialog controllers and coordinators call back into it for commands,
 * logging and list updates. User actions go to requestDeviceStatus, to the roz batch controller or
 * to the automation, schedule and settings services, all of which send through one
 * DeviceCommandRunner over UDP or the API. Each service result carries an updated Device, and
 * applyDeviceUpdate writes it into the adapter, into currentDevice and into the session ViewModel.
 * The currentDevice setter persists the selection to preferences and cancels a pending switch
 * batch when the identity changes, and activeUdpOps drives the progress bar. binding is only set
 * in onCreate, so every lazy member that touches it must first be used after that.
 */
package com.example.relebot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.relebot.api.AiAlarmInfo
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.api.ApiDevice
import com.example.relebot.api.DeviceOtaResultResponse
import com.example.relebot.api.OtaTerminalPoll
import com.example.relebot.api.PushNotification
import com.example.relebot.api.TokenManager
import com.example.relebot.command.CommandExecutor
import com.example.relebot.command.CommandFactory
import com.example.relebot.command.InFlightCommandWait
import com.example.relebot.databinding.ActivityMainBinding
import com.example.relebot.domain.model.AutomationDrResponse
import com.example.relebot.domain.model.AutomationParam
import com.example.relebot.domain.model.AutomationRRResponse
import com.example.relebot.domain.model.AutomationType
import com.example.relebot.domain.model.DeviceStatus
import com.example.relebot.domain.model.SchedulePool
import com.example.relebot.domain.model.SensorCombineMode
import com.example.relebot.domain.model.SensorKind
import com.example.relebot.domain.model.SensorRule
import com.example.relebot.domain.model.SensorTypeSlot
import com.example.relebot.domain.model.SourceGroupFlags
import com.example.relebot.domain.parser.DeviceParser
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.domain.protocol.AutomationFlagsWwPatch
import com.example.relebot.domain.protocol.AutomationActFlags
import com.example.relebot.service.AiAlarmForegroundService
import com.example.relebot.service.AiAlarms
import com.example.relebot.service.ApiAccountService
import com.example.relebot.service.AppUpdateManager
import com.example.relebot.service.AutomationService
import com.example.relebot.service.AutomationSocketFlags
import com.example.relebot.service.BroadcastAddressProvider
import com.example.relebot.service.CommandLogger
import com.example.relebot.service.DeviceCommandRunner
import com.example.relebot.service.DeviceDiscoveryService
import com.example.relebot.service.DeviceSettingsService
import com.example.relebot.service.DeviceStatusService
import com.example.relebot.service.DryContactsWrite
import com.example.relebot.service.FirmwareOtaService
import com.example.relebot.service.IrRemoteService
import com.example.relebot.service.ScheduleService
import com.example.relebot.service.SensorChannelWrite
import com.example.relebot.service.UtilityService
import com.example.relebot.service.compareFirmwareVersions
import com.example.relebot.udp.UdpCommunication
import com.example.relebot.udp.UdpEngine
import com.example.relebot.udp.UdpSingleFlight
import com.example.relebot.ui.RozSwitchBatchController
import com.example.relebot.ui.coordinator.ApiDeviceListCoordinator
import com.example.relebot.ui.coordinator.DeviceScanCoordinator
import com.example.relebot.ui.dialog.AccessDialogController
import com.example.relebot.ui.dialog.AccountDevicesDialogController
import com.example.relebot.ui.dialog.AccountDialogController
import com.example.relebot.ui.dialog.AppSettingsDialogController
import com.example.relebot.ui.dialog.AutomationEventsDialogController
import com.example.relebot.ui.dialog.AutomationMeasurementsDialogController
import com.example.relebot.ui.dialog.AutomationSocketControls
import com.example.relebot.ui.dialog.DeviceSettingsDialogController
import com.example.relebot.ui.dialog.DeviceRepository
import com.example.relebot.ui.dialog.DeviceUnavailableDialog
import com.example.relebot.ui.dialog.DialogSwipeHelper
import com.example.relebot.ui.dialog.FirmwareOtaController
import com.example.relebot.ui.dialog.GraphsDialogController
import com.example.relebot.ui.dialog.IrRemoteSetupDialogController
import com.example.relebot.ui.dialog.JournalDialogController
import com.example.relebot.ui.dialog.MainActivityUiHost
import com.example.relebot.ui.dialog.MessageDialogHelper
import com.example.relebot.ui.dialog.PushHistoryDialogController
import com.example.relebot.ui.dialog.ScheduleDialogController
import com.example.relebot.ui.dialog.SignalsDialogController
import com.example.relebot.ui.dialog.SingleTimeDialogController
import com.example.relebot.ui.dialog.UtilitiesDialogController
import com.example.relebot.ui.dialog.WifiConnectionHelper
import com.example.relebot.ui.dialog.loadRulesFromSettings
import com.example.relebot.ui.presenter.DeviceInfoPresenter
import com.example.relebot.ui.presenter.JournalLogger
import com.example.relebot.ui.theme.SystemBars
import com.example.relebot.ui.theme.ThemeColors
import com.example.relebot.ui.theme.ThemeManager
import com.example.relebot.ui.util.PushNotificationsOrder
import com.example.relebot.ui.util.PushOpenIntents
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Главный экран приложения: список устройств, информация о выбранном устройстве,
 * переключение розеток, диалоги автоматизации и push-уведомления.
 */
class MainActivity : AppCompatActivity(), MainActivityUiHost {

    /**
     * Field lengths and timeouts used by this screen. The port constants are fallbacks for values
     * kept in the "app_settings" preferences.
     */
    companion object {
        /** Макс. длина SSID роутера. */
        private const val MAX_SSID_LENGTH = 16

        /** Макс. длина пароля роутера. */
        private const val MAX_PASSWORD_LENGTH = 16

        /** Макс. длина имени устройства. */
        private const val MAX_NAME_LENGTH = 19

        /** Макс. длина порта. */
        private const val MAX_PORT_LENGTH = 5

        /** Макс. длина APN интернет‑опреатора. */
        private const val MAX_GSM_APN_LENGTH = 8

        /** Макс. длина ключа API телеграмма */
        private const val MAX_TELEG_BOT_TOKEN_LENGTH = 46

        /** Макс. длина ID телеграмма */
        private const val MAX_TELEG_ID_LENGTH = 15

        /**
         * Used when the "udp_port" preference is absent. That one preference sets both the send
         * port and the listen port.
         */
        private const val DEFAULT_UDP_PORT = 8081

        /** Таймаут ответа по UDP (мс). */
        private const val TIMEOUT_MS = 3000L

        /** Таймаут шага по UDP (мс). */
        private const val SOCKET_STEP_TIMEOUT_MS = 500L

        /** Таймаут запроса статуса (мс). */
        private const val STATUS_TIMEOUT_MS = 5000L

        /** Команда для запроса JSON-статуса устройства. */
        private const val COMMAND_JSON = "{\"DevMsg\":\"MN\"}"

        /** Код запроса разрешения CHANGE_WIFI_STATE */
        private const val REQUEST_WIFI_PERMISSION = 1002

        /** Код запроса разрешения на местоположение */
        private const val REQUEST_LOCATION_PERMISSION = 1001

        /** Минимальный интервал между сканированиями (мс). */
        private const val MIN_RESCAN_INTERVAL_MS = 6000L
    }

    // -------------------------------------------------------------------------
    // 1) УПРАВЛЕНИЕ ПОЛЯМИ И СОСТОЯНИЯМИ
    // -------------------------------------------------------------------------

    /** View binding для активити. */
    private lateinit var binding: ActivityMainBinding
    /**
     * Lives in the ViewModel, so it survives configuration changes. persistMainSession fills it
     * and restoreMainSession reads it in onCreate, so after a rotation the list comes back without
     * a new scan.
     */
    internal val session: MainSessionViewModel by viewModels()

    /** Адаптеры списков. */
    private val adapter = DeviceAdapter(
        { onDeviceClicked(it) },
        { onDeviceSettingsClicked(it) },
    )
    /**
     * journalLog writes into this adapter. The same adapter and logger are exposed to dialogs as
     * journalAdapter and journalLogger.
     */
    private val logAdapter = LogAdapter()
    private val journalLog = JournalLogger(logAdapter)

    /** Корутина запроса статуса; отменяется при новом запросе. */
    private var deviceStatusJob: Job? = null

    /** Id текущего запроса статуса (защита от гонки между запросами). */
    internal var deviceStatusRequestId = 0

    /** Презентер блока информации об устройстве. */
    internal val deviceInfoPresenter: DeviceInfoPresenter by lazy {
        // Lazy because binding is lateinit and is only assigned in onCreate. Reading the presenter
        // before that throws UninitializedPropertyAccessException.
        DeviceInfoPresenter(binding, this)
    }
    /**
     * Owns the UDP socket. startUdpReceiver starts it with the lifecycle scope, and onDestroy
     * stops it.
     */
    private val udpEngine = UdpEngine()
    /** UDP-транспорт: буфер ответов и отправка команд. */
    private val udpCommunication = UdpCommunication(udpEngine) { name, ip, cmd, msg ->
        journalLog.logSent(name, ip, cmd, msg)
    }
    /**
     * Shared by the API repository and the CommandExecutor. cancelInFlightCommandWait cancels
     * every wait it tracks in one call.
     */
    private val inFlightCommandWait = InFlightCommandWait()
    /**
     * Built inside also so the cancel hook can capture the repository itself. When a wait for an
     * API command is cancelled, the command id is handed to cancelCommandOnServer together with
     * this repository.
     */
    private val apiCommandRepository: ApiCommandRepository =
        ApiCommandRepository(
            { TokenManager.getBearerToken() },
            { journalLog.logSystem(it) },
            inFlightCommandWait
        ).also { repo ->
            inFlightCommandWait.onCancelApiCommand = { id -> cancelCommandOnServer(repo, id) }
        }

    /** Push-уведомления, загруженные с сервера. */
    override val pushNotifications: MutableList<PushNotification> = mutableListOf()
    /**
     * Ids the user has read. The badge counts notifications whose id is not in this set.
     */
    override val readPushIds: MutableSet<Int> = mutableSetOf()
    /**
     * Holds the server's total count from the last fetched page, which can be larger than the 20
     * items loaded.
     */
    override var pushTotal = 0
    /**
     * Lets the history dialog open on its own at most once per activity instance: on the first
     * successful fetch, and only if an unread item exists.
     */
    private var pushFormAutoOpened = false

    /** Периодический опрос истории push-уведомлений. */
    private var pushPollingJob: Job? = null

    /** Число текущих UDP-операций (может быть несколько одновременно). */
    private var activeUdpOps = 0
    /**
     * Kept so that a new alarm dismisses the dialog already on screen instead of stacking a second
     * one.
     */
    private var aiAlarmDialog: AlertDialog? = null

    /** Подтверждённое состояние roz для отката optimistic UI. */
    private var lastConfirmedRoz: List<Int> = emptyList()

    /** Пока true, изменения свитчей розеток не отправляются на устройство. */
    private var suppressRozListeners = false

    /** Пакетные переключения розеток. */
    private val rozSwitchBatch by lazy {
        // Collects user toggles and sends them as one batch command. Every UI callback is wrapped
        // in runOnUiThread, so it works from whichever thread the controller calls it on.
        // onCollectStarted and onBatchFinished bracket the batch in the same progress counter that
        // commands use.
        RozSwitchBatchController(
            scope = lifecycleScope,
            getDevice = { currentDevice },
            getConfirmedRoz = { lastConfirmedRoz },
            setSwitchesInteractive = { enabled ->
                runOnUiThread { deviceInfoPresenter.setRozSwitchesInteractive(enabled) }
            },
            revertSwitchVisual = { index, checked ->
                runOnUiThread { deviceInfoPresenter.setRozSwitchChecked(index, checked) }
            },
            onCollectStarted = { beginUdpOperation() },
            onBatchFinished = { endUdpOperation() },
            // A status request still running ends first, so its older roz never lands after the
            // batch's reply.
            sendBatch = { dev, desired -> deviceStatusJob?.join(); rozSwitchBatchCommand(dev, desired) },
            onSuccess = { result ->
                runOnUiThread {
                    // The baseline for rollback is updated first. A later failed batch then
                    // reverts to this confirmed reply, not to an older state.
                    lastConfirmedRoz = result.roz
                    deviceInfoPresenter.applyRozState(result.roz)
                    // Each array that is empty in the reply is passed as null rather than as an
                    // empty list.
                    deviceInfoPresenter.updateAutomationIndicators(
                        rozRasp = result.rozRasp.takeIf { it.isNotEmpty() },
                        gradusEn = result.tempEn.takeIf { it.isNotEmpty() },
                        vlagaEn = result.vlagaEn.takeIf { it.isNotEmpty() },
                        svetEn = result.svetEn.takeIf { it.isNotEmpty() },
                        odnRasp = result.odnRasp.takeIf { it.isNotEmpty() },
                    )
                    // The device's reply message is written to the journal only for a selected
                    // non-API device with a non-blank message.
                    currentDevice?.takeIf { !it.isApi }?.let { dev ->
                        if (result.message.isNotBlank()) {
                            // Double quotes are escaped so the message fits inside the JSON-style
                            // string. Example: a"b becomes {"msg":"a\"b"}.
                            val json = "{\"msg\":\"${result.message.replace("\"", "\\\"")}\"}"
                            journalLog.logReceived(dev.name, dev.ip, json)
                        }
                    }
                }
            },
            onFailure = { previousRoz ->
                runOnUiThread {
                    // previousRoz comes from the controller, so the switches return to the state
                    // they had before the failed batch.
                    deviceInfoPresenter.applyRozState(previousRoz)
                    Toast.makeText(this, "Не удалось переключить розетки", Toast.LENGTH_SHORT)
                        .show()
                    // The failure is also written to the journal as a system line, so it remains
                    // after the toast is gone.
                    addLogMessage("MV: ошибка пакетного переключения")
                }
            }
        )
    }

    /** Количество розеток у текущего устройства. */
    override var currentSocketCount = 3

    /**
     * Given to the executor, which coordinates UDP sends through it.
     */
    private val udpSingleFlight = UdpSingleFlight()
    /**
     * The single send path for both the UDP and API channels. Each operation calls
     * beginUdpOperation and endUdpOperation, which drive the progress bar counter.
     */
    private val commandExecutor = CommandExecutor(
        udpCommunication = udpCommunication,
        apiCommandRepository = apiCommandRepository,
        udpSingleFlight = udpSingleFlight,
        inFlightWait = inFlightCommandWait,
        onOperationStart = { beginUdpOperation() },
        onOperationEnd = { endUdpOperation() }
    )
    /**
     * Adapts journalLog to the CommandLogger interface that the services expect. Each method
     * forwards one to one, and log becomes a system line.
     */
    private val commandLogger =
        object : CommandLogger {
            override fun logSent(name: String?, ip: String?, cmd: String, msg: String?) =
                journalLog.logSent(name, ip, cmd, msg)

            override fun logReceived(name: String?, ip: String?, json: String) =
                journalLog.logReceived(name, ip, json)

            override fun logError(name: String?, ip: String?, msg: String) =
                journalLog.logError(name, ip, msg)

            override fun log(msg: String) = journalLog.logSystem(msg)
        }
    /**
     * Every service, executeDeviceCommand and sendSelectedIpCommand go through this runner. Its
     * results carry a value together with the updated Device.
     */
    private val deviceCommandRunner =
        DeviceCommandRunner(commandExecutor)
    /**
     * Lazy because an activity's applicationContext is not available while its field initializers
     * run. It only becomes available once the activity is attached to its context.
     */
    private val broadcastAddressProvider by lazy {
        BroadcastAddressProvider(applicationContext)
    }
    /**
     * Looks up ports through loadCachedDevicePort and reports sends through the command logger.
     */
    private val deviceDiscoveryService by lazy {
        DeviceDiscoveryService(
            udpCommunication,
            commandLogger,
            broadcastAddressProvider,
            ::loadCachedDevicePort,
        )
    }
    /** Запрос статуса устройства. */
    internal val deviceStatusService = DeviceStatusService(
        deviceCommandRunner,
        commandLogger,
    )
    private val MAX_BUFFER_SIZE_PER_COMMAND = 50
    /**
     * Lazy for the same context reason. The "app_settings" file holds udp_port, device_port_<ip>
     * and the sel_* selection keys.
     */
    private val prefs by lazy { getSharedPreferences("app_settings", MODE_PRIVATE) }
    /**
     * The schedule and automation services share the runner and the logger. Their results are
     * passed through applyDeviceUpdate by the host methods further down.
     */
    private val scheduleService = ScheduleService(deviceCommandRunner, commandLogger)
    private val automationService = AutomationService(deviceCommandRunner, commandLogger)
    override val deviceSettingsService = DeviceSettingsService(deviceCommandRunner, commandExecutor, apiCommandRepository, commandLogger)
    override val irRemoteService = IrRemoteService(deviceCommandRunner, commandExecutor, commandLogger)
    override val utilityService = UtilityService(deviceCommandRunner, commandLogger)
    /**
     * The OTA controller gets this activity as its host. The requestOta methods delegate to it.
     */
    private val firmwareOtaService = FirmwareOtaService()
    private val firmwareOtaController = FirmwareOtaController(this, firmwareOtaService)
    /**
     * Reads the bearer token on every call, so a login or logout after construction is picked up.
     */
    override val apiAccountService = ApiAccountService(apiCommandRepository, commandLogger, { TokenManager.getBearerToken() })
    /**
     * Ids whose server deletion has been sent but not confirmed. fetchPushHistory hides them, so a
     * page loaded in between does not bring them back.
     */
    private val pendingDeletedPushIds = mutableSetOf<Int>()
    private val accountDialogController by lazy { AccountDialogController(this) }
    private val accountDevicesDialogController by lazy { AccountDevicesDialogController(this) }
    private val journalDialogController by lazy { JournalDialogController(this) }
    private val pushHistoryDialogController by lazy { PushHistoryDialogController(this) }
    /**
     * Update checks write their messages to the journal as system lines.
     */
    private val appUpdateManager by lazy { AppUpdateManager(this) { journalLog.logSystem(it) } }
    private val accessDialogController by lazy { AccessDialogController(this) }
    /**
     * Wires the account dialogs, the update manager, the access dialog and the alarm-sound picker
     * into the settings dialog.
     */
    private val appSettingsDialogController: AppSettingsDialogController by lazy {
        AppSettingsDialogController(
            this,
            accountDialogController,
            accountDevicesDialogController,
            appUpdateManager,
            { accessDialogController.show() },
            { alarmSoundPicker.launch(it) },
        )
    }

    /**
     * A result launcher must be registered before the activity is started, so it is created as a
     * field initializer and not on demand.
     */
    private val alarmSoundPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The picked ringtone URI can be null, for example when silence is chosen. It is then
            // stored as a null string.
            val uri: Uri? = result.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            AiAlarms.setAlarmSound(applicationContext, uri?.toString())
            // The label callback is optional and only runs if the settings dialog has set it.
            appSettingsDialogController.refreshAlarmSoundLabel?.invoke()
        }
    }
    private val utilitiesDialogController by lazy { UtilitiesDialogController(this) }
    private val graphsDialogController by lazy { GraphsDialogController(this) }
    private val wifiConnectionHelper by lazy { WifiConnectionHelper(this) }

    /**
     * Internal so other classes of the package can reach the settings dialog. It is created on
     * first use.
     */
    internal val deviceSettingsDialogController by lazy {
        DeviceSettingsDialogController(this, wifiConnectionHelper)
    }
    private val irRemoteSetupDialogController by lazy {
        IrRemoteSetupDialogController(this)
    }
    /**
     * One helper is shared by the automation dialogs and by the swipe-down gestures on the main
     * screen.
     */
    private val dialogSwipeHelper by lazy { DialogSwipeHelper(this) }

    private val automationEventsDialogController by lazy {
        AutomationEventsDialogController(this, dialogSwipeHelper)
    }
    private val signalsDialogController by lazy {
        SignalsDialogController(this, dialogSwipeHelper)
    }
    private val automationMeasurementsDialogController by lazy {
        AutomationMeasurementsDialogController(this, dialogSwipeHelper)
    }
    private val scheduleDialogController by lazy {
        ScheduleDialogController(this, dialogSwipeHelper)
    }
    private val singleTimeDialogController by lazy {
        SingleTimeDialogController(this, dialogSwipeHelper)
    }
    private val apiDeviceListCoordinator by lazy {
        // The coordinator treats the user as logged in exactly when a bearer token is present at
        // the moment it asks.
        ApiDeviceListCoordinator(this) { TokenManager.getBearerToken() != null }
    }
    private val deviceScanCoordinator by lazy {
        // Scans share the progress counter with commands. A rescan sooner than
        // MIN_RESCAN_INTERVAL_MS (6000 ms) after the last one is left to the coordinator to refuse
        // or delay.
        DeviceScanCoordinator(
            this,
            deviceInfoPresenter,
            wifiConnectionHelper,
            deviceDiscoveryService,
            apiDeviceListCoordinator,
            { beginUdpOperation() },
            { endUdpOperation() },
            MIN_RESCAN_INTERVAL_MS,
        )
    }
    // -------------------------------------------------------------------------
    // 2) ВЕРХНИЙ УРОВЕНЬ: ЖИЗНЕННЫЙ ЦИКЛ АКТИВИТИ
    // -------------------------------------------------------------------------

    /** Создаёт UI, восстанавливает сохранённое устройство и запускает UDP-приёмник. */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate, so the views inflated below already use it.
        ThemeManager.applyActivityTheme(this)
        super.onCreate(savedInstanceState)
        // binding is assigned here. From this point on the lazy presenter and the controllers that
        // use it can be touched.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBars.apply(this)
        // Прогрессбар изначально в режиме определённого прогресса, сброшен в ноль
        binding.progressBar.isIndeterminate = false
        binding.progressBar.setProgressCompat(0, false)
        // Одна кнопка «Меню» в toolbar; обработка в onOptionsItemSelected
        setSupportActionBar(binding.toolbar)

        // While any operation or in-flight command exists, Back only cancels the waits and stays
        // on the screen. Otherwise the callback disables itself for one dispatch so onBackPressed
        // reaches the next handler instead of coming back here, then re-enables itself.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (activeUdpOps > 0 || inFlightCommandWait.hasInFlight()) {
                        cancelInFlightCommandWait()
                        return
                    }
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        )

        // Must come before the token reads in updateApiStatusBar, registerFcmTokenIfNeeded and
        // fetchPushHistory just below.
        TokenManager.init(this)
        JournalStore.init(applicationContext)
        journalLog.loadHistory()
        // Alarms detected in the background reach this screen through the callback, which moves
        // them to the UI thread.
        AiAlarmForegroundService.start(this)
        AiAlarms.setOnAlarmDetected { alarm ->
            runOnUiThread { showAiAlarmDialog(alarm) }
        }
        updateApiStatusBar()
        registerFcmTokenIfNeeded()
        fetchPushHistory()
        handlePushOpenIntent(intent)
        // savedInstanceState is null only on a fresh start, so the update prompts are not repeated
        // after a rotation.
        if (savedInstanceState == null) {
            appUpdateManager.maybePromptPendingUpdate()
            appUpdateManager.checkAndPrompt(false, true)
        }
        binding.btnOpenJournal.setOnClickListener { journalDialogController.show() }
        binding.pushBadgeContainer.setOnClickListener { pushHistoryDialogController.show() }
        binding.signalsStatusContainer.setOnClickListener { showSignalsDialog() }

        // Стартуем слушатель UDP ответов и очистку буфера
        startUdpReceiver()
        // The cleanup job runs in lifecycleScope and ends with the activity.
        udpCommunication.startBufferCleanupJob(lifecycleScope)

        // Запрос разрешения на точное местоположение
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult acts only on REQUEST_WIFI_PERMISSION, so the location
            // request's result is not handled here.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
        }

        // Список устройств: обычный LinearLayoutManager
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.btnRefreshDeviceInfo.setOnClickListener { refreshCurrentDeviceStatus() }
        // A swipe down on the devices block forces a rescan; the argument true is the same as for
        // the refresh button.
        attachSwipeDownToView(
            binding.devicesContainer,
            listOf(binding.tvDevicesTitle, binding.btnRefreshDevices),
        ) {
            deviceScanCoordinator.startScan(true)
        }
        attachSwipeDownToView(
            binding.deviceInfoContainer,
            listOf(binding.tvDeviceInfoTitle, binding.tvDeviceInfoSubtitle),
        ) {
            refreshCurrentDeviceStatus()
        }
        // Switch N maps to zero-based socket index N-1. Five switches are bound, whatever
        // currentSocketCount says.
        binding.switchRoz1.setOnCheckedChangeListener { _, isChecked -> onRozSwitchChanged(0, isChecked) }
        binding.switchRoz2.setOnCheckedChangeListener { _, isChecked -> onRozSwitchChanged(1, isChecked) }
        binding.switchRoz3.setOnCheckedChangeListener { _, isChecked -> onRozSwitchChanged(2, isChecked) }
        binding.switchRoz4.setOnCheckedChangeListener { _, isChecked -> onRozSwitchChanged(3, isChecked) }
        binding.switchRoz5.setOnCheckedChangeListener { _, isChecked -> onRozSwitchChanged(4, isChecked) }


        // Кнопка "Обновить устройства" запускает повторное сканирование устройств
        binding.btnRefreshDevices.setOnClickListener {
            deviceScanCoordinator.startScan(true)
        }

        // Тап по заголовку «Автоматизация» открывает окно событий автоматизации
        binding.tvAutomationTitle.setOnClickListener { showAutomationEventsDialog() }
        // Each automation tile opens its own dialog. The sensors tile always starts on
        // temperature.
        binding.viewAutoSchedule.setOnClickListener { openAutomationSettings(AutomationParam.SCHEDULE) }
        binding.viewAutoSensors.setOnClickListener { showAutomationMeasurementsDialog("Температура", "C") }
        binding.viewAutoSignals.setOnClickListener { showSignalsDialog() }
        binding.viewAutoOnce.setOnClickListener { showSingleTimeRangeDialogFromMain() }

        // Тап по значению в «Последних данных» открывает график датчика для устройства.
        binding.tvValueGradus.setOnClickListener {
            // The tapped value opens the graphs dialog for the selected device, preset to that
            // sensor's key. Nothing happens if no device is selected.
            currentDevice?.let { device -> showGraphsDialog(device, "temp") }
        }
        binding.tvValueVlaga.setOnClickListener {
            currentDevice?.let { device -> showGraphsDialog(device, "hum") }
        }
        binding.tvValueSvet.setOnClickListener {
            currentDevice?.let { device -> showGraphsDialog(device, "light") }
        }

        // A ViewModel snapshot means the list is already there, so only the selected device's
        // status and the push history are refreshed, with no scan. The work is posted so it runs
        // after the first layout.
        if (restoreMainSession()) {
            binding.root.post {
                currentDevice?.let { requestDeviceStatus(it, logSelection = false) }
                fetchPushHistory()
            }
            return
        }

        // Fresh start: the device saved in preferences is shown alone in the list until the scan
        // from startScan fills in the others.
        binding.root.post {
            val restoredDevice = restoreSelectedDevice()
            if (restoredDevice != null) {
                adapter.items = listOf(restoredDevice)
                currentDevice = restoredDevice
                applyListSelection(restoredDevice, scrollIntoView = false)
                deviceInfoPresenter.updateDeviceHeader(restoredDevice)
                requestDeviceStatus(restoredDevice, logSelection = false)
            }
            startScan()
            fetchPushHistory()
        }
    }

    /**
     * The session is saved on every pause. Push polling stops here and onResume starts it again.
     */
    override fun onPause() {
        persistMainSession()
        pushPollingJob?.cancel()
        pushPollingJob = null
        super.onPause()
    }

    /**
     * Copies are stored for the push data, so later changes to the live lists do not alter the
     * snapshot.
     */
    internal fun persistMainSession() {
        session.devices = adapter.items
        session.selected = currentDevice
        session.notifications = pushNotifications.toList()
        session.readPushIds = readPushIds.toSet()
    }

    /**
     * Returns false when the ViewModel holds no snapshot, and onCreate then falls back to the
     * preferences path.
     */
    private fun restoreMainSession(): Boolean {
        if (!session.hasUiSnapshot) return false
        if (session.devices.isNotEmpty()) {
            adapter.items = session.devices
        }
        session.selected?.let { saved ->
            val match = adapter.items.firstOrNull { it.matches(saved) } ?: saved
            currentDevice = match
            applyListSelection(match, scrollIntoView = true)
            deviceInfoPresenter.updateDeviceHeader(match)
        }
        // API devices have no IP to show, so null is passed for them.
        session.lastStatus?.let { status ->
            val ip = currentDevice?.takeIf { !it.isApi }?.ip
            deviceInfoPresenter.showDeviceInfo(status, ip, status.rawJson)
        }
        // The push lists are replaced only when the snapshot holds push data. An empty snapshot
        // does not clear what is already loaded.
        if (session.notifications.isNotEmpty() || session.readPushIds.isNotEmpty()) {
            pushNotifications.clear()
            pushNotifications.addAll(session.notifications)
            readPushIds.clear()
            readPushIds.addAll(session.readPushIds)
            updatePushBadge()
        }
        return true
    }

    /**
     * The status job and the UDP engine stop here. The receiver job field is cleared together with
     * the engine.
     */
    override fun onDestroy() {
        deviceStatusJob?.cancel()
        udpEngine.stop()
        udpReceiverJob = null
        wifiConnectionHelper.cancelMonitoring()
        super.onDestroy()
    }

    /** Обработка результата запроса разрешения на Wi‑Fi. */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the Wi-Fi permission is handled. On grant, the SSID and password stored by
        // requestWifiStatePermission are used to connect.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_WIFI_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение получено - подключаемся к сети
                val ssid = pendingWifiSsid
                val password = pendingWifiPassword
                if (ssid != null && password != null) {
                    wifiConnectionHelper.connectToWifiNetwork(ssid, password)
                }
            } else {
                // Разрешение не получено - показываем инструкцию
                pendingWifiSsid?.let { ssid ->
                    wifiConnectionHelper.showManualConnectionDialog(ssid)
                }
                // On denial the manual-connection dialog is shown for the stored SSID, then both
                // pending values are cleared.
                pendingWifiSsid = null
                pendingWifiPassword = null
            }
        }
    }

    // -------------------------------------------------------------------------
    // 3) РАБОТА С СЕТЬЮ (UDP, Wi‑Fi)
    // -------------------------------------------------------------------------

    /** Job, который держит жизнь UDP-приёмника. */
    private var udpReceiverJob: Job? = null

    /** Данные Wi‑Fi сети, ожидающие разрешения CHANGE_WIFI_STATE. */
    private var pendingWifiSsid: String? = null
    private var pendingWifiPassword: String? = null

    /** UDP-порт по умолчанию из настроек приложения. */
    private val defaultUdpPort: Int
        get() = prefs.getInt("udp_port", DEFAULT_UDP_PORT)

    /**
     * Sending and listening use the same configured port. Device-specific send ports are looked up
     * separately in startUdpReceiver.
     */
    private val sendPort: Int
        get() = defaultUdpPort

    private val listenPort: Int
        get() = defaultUdpPort

    /** Сохраняет порт устройства и обновляет его в списке. */
    private fun cacheDevicePort(deviceIp: String, port: Int) {
        // The port is saved under "device_port_<ip>", which loadDevicePort reads back. The list
        // entry is replaced with a copy in a new list, and the selection is reassigned so that the
        // setter persists the change.
        val editor = prefs.edit()
        editor.putInt("device_port_$deviceIp", port)
        editor.apply()
        val index = adapter.items.indexOfFirst { it.ip == deviceIp }
        if (index != -1) {
            val updated = adapter.items[index].copy(port = port)
            adapter.items = adapter.items.toMutableList().also { it[index] = updated }
            if (currentDevice?.ip == deviceIp) {
                currentDevice = updated
                applyListSelection(updated, false)
            }
        }
    }

    /** Открывает UDP-сокет на порту прослушивания и настраивает порты отправки по устройствам. */
    private fun startUdpReceiver() {
        // The engine asks per IP for the send port. An IP that is not in the list resolves to a
        // null device, and getDevicePort then returns the default port.
        udpEngine.configureUdpPorts(sendPort) { ip ->
            getDevicePort(adapter.items.firstOrNull { it.ip == ip })
        }
        // The receiver polls the socket in 500 ms steps inside lifecycleScope. Its per-packet
        // callback is empty.
        udpEngine.startUdpReceiver(lifecycleScope, listenPort, SOCKET_STEP_TIMEOUT_MS) { }
    }

    // -------------------------------------------------------------------------
    // 4) БИЗНЕС-ЛОГИКА (устройства, команды, автоматизация, сигналы)
    // -------------------------------------------------------------------------

    /** Выбор устройства из списка. */
    private fun onDeviceClicked(device: Device) {
        // API devices get their own log line here. That is why the generic selection line below is
        // turned off for them, so a tap logs only one line.
        if (device.isApi) {
            addLogMessage("Выбрано API-устройство: ${device.name}")
        }
        selectDeviceAndRequestStatus(device, logSelection = !device.isApi)
    }

    override fun selectDeviceAndRequestStatus(device: Device) {
        selectDeviceAndRequestStatus(device, logSelection = true)
    }

    /**
     * The selection runs on Main because it touches views. The join happens after withContext, so
     * it waits for the status job that was just launched.
     */
    override suspend fun selectDeviceAndRequestStatusAwait(device: Device) {
        withContext(Dispatchers.Main) {
            selectDeviceAndRequestStatus(device, logSelection = true)
        }
        deviceStatusJob?.join()
    }

    /**
     * The list only scrolls when asked to and when a device is given; null just clears the
     * highlight.
     */
    override fun applyListSelection(device: Device?, scrollIntoView: Boolean) {
        adapter.setSelectedDevice(device)
        if (scrollIntoView && device != null) {
            scrollDeviceListToSelected()
        }
    }

    /**
     * currentDevice is set first, which cancels a pending switch batch of the old device. The
     * session is persisted next, and the status request goes out last.
     */
    private fun selectDeviceAndRequestStatus(device: Device, logSelection: Boolean) {
        currentDevice = device
        applyListSelection(device, scrollIntoView = true)
        deviceInfoPresenter.updateDeviceHeader(device)
        persistMainSession()
        requestDeviceStatus(device, logSelection)
    }

    /** Прокручивает список устройств к выбранному устройству. */
    private fun scrollDeviceListToSelected() {
        // Returns at once when nothing is selected or the selected device is not in the list.
        val device = currentDevice ?: return
        val index = adapter.items.indexOfFirst { it.matches(device) }
        if (index < 0) return
        // Posted, so the scroll runs after the pending adapter update has been laid out.
        binding.recyclerView.post {
            val lm = binding.recyclerView.layoutManager
            if (lm is LinearLayoutManager) {
                lm.scrollToPositionWithOffset(index, 0)
            } else {
                binding.recyclerView.scrollToPosition(index)
            }
            // Повтор после layout
            binding.recyclerView.post {
                // The index is looked up again, since the list may have changed between the two
                // posts.
                val i = adapter.items.indexOfFirst { it.matches(device) }
                if (i < 0) return@post
                val m = binding.recyclerView.layoutManager
                if (m is LinearLayoutManager) {
                    m.scrollToPositionWithOffset(i, 0)
                } else {
                    binding.recyclerView.scrollToPosition(i)
                }
            }
        }
    }

    private fun refreshCurrentDeviceStatus() {
        currentDevice?.let { requestDeviceStatus(it, logSelection = false, isManual = true) }
    }

    /**
     * Any earlier status job is cancelled, and the request gets the next id. Example: taps on A
     * and then on B before A's reply give ids 1 and 2, leaving the counter at 2, so the id lets
     * the status path tell A's late result from the latest request.
     */
    private fun requestDeviceStatus(device: Device, logSelection: Boolean, isManual: Boolean = false) {
        deviceStatusJob?.cancel()
        val requestId = ++deviceStatusRequestId
        deviceStatusJob = lifecycleScope.launch {
            if (logSelection) {
                addLogMessage("Выбрано устройство: ${device.name}")
            }
            runDeviceStatusRequest(isManual = isManual, target = device, requestId = requestId)
        }
    }

    /** Запрашивает статус устройства через общий путь requestDeviceStatus. */
    private fun requestStatusViaApi(device: Device) {
        requestDeviceStatus(device, logSelection = false)
    }

    /** Открывает настройки устройства. */
    private fun onDeviceSettingsClicked(device: Device) {
        // Runs in lifecycleScope, so an open in progress ends with the activity.
        lifecycleScope.launch {
            openDeviceSettings(device)
        }
    }

    /** Пользователь щёлкнул свитч конкретной розетки → копим пакет переключений. */
    private fun onRozSwitchChanged(index: Int, isOn: Boolean) {
        // Changes made while suppression is on, or with no device selected, never reach the batch.
        if (suppressRozListeners) return
        if (currentDevice == null) return
        rozSwitchBatch.onUserToggle(index, isOn)
    }

    /** Начало UDP-операции: включает индикатор прогресса. */
    private fun beginUdpOperation() {
        // The counter is only changed on the UI thread, so begin and end calls coming from other
        // threads do not race on it.
        runOnUiThread {
            activeUdpOps++
            binding.progressBar.isIndeterminate = true
            binding.progressBar.visibility = View.VISIBLE
        }
    }

    /** Завершение UDP-операции: при нуле активных операций сбрасывает индикатор. */
    private fun endUdpOperation() {
        runOnUiThread {
            // Clamped at 0 so that an extra end cannot leave the counter negative. Example: two
            // operations give 2, the first end gives 1 and keeps the bar spinning, the second
            // gives 0 and resets it.
            if (--activeUdpOps <= 0) {
                activeUdpOps = 0
                binding.progressBar.isIndeterminate = false
                binding.progressBar.setProgressCompat(0, false)
                binding.progressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * cancelAll reports whether any UDP wait was cancelled. The counter is forced to 0 either way,
     * and later ends from the cancelled operations are clamped by endUdpOperation.
     */
    override fun cancelInFlightCommandWait() {
        val cancelledUdp = inFlightCommandWait.cancelAll(lifecycleScope)
        runOnUiThread {
            activeUdpOps = 0
            binding.progressBar.isIndeterminate = false
            binding.progressBar.setProgressCompat(0, false)
            binding.progressBar.visibility = View.VISIBLE
        }
        if (cancelledUdp) {
            addLogMessage("Ожидание ответа отменено")
        }
    }

    /** Возвращает порт, сохранённый для конкретного устройства. */
    private fun getDevicePort(device: Device?): Int {
        // The port comes from the list entry with the same IP, not from the device passed in. A
        // null device or one not in the list gets the default.
        return device?.let { d -> adapter.items.firstOrNull { it.ip == d.ip }?.port }
            ?: defaultUdpPort
    }

    // -------------------------------------------------------------------------
    // 5) ЭКРАН «АВТОМАТИЗАЦИЯ»
    // -------------------------------------------------------------------------

    /** По тапу: «Автоматизация → …». Не ходим в отдельные activity, всё открываем в диалогах. */
    private fun openAutomationSettings(param: AutomationParam) {
        // Each parameter maps to a dialog and its unit; all sensor kinds share the measurements
        // dialog.
        when (param) {
            AutomationParam.SCHEDULE -> showAutomationScheduleDialog()
            AutomationParam.TEMP -> showAutomationMeasurementsDialog("Температура", "C")
            AutomationParam.HUM -> showAutomationMeasurementsDialog("Влажность", "%")
            AutomationParam.LIGHT -> showAutomationMeasurementsDialog("Освещённость", "Lx")
            AutomationParam.MOVEMENT -> showAutomationMeasurementsDialog("Движение", "мин")
        }
    }

    /** Тап по заголовку «Автоматизация» — сводное окно «События автоматизации». */
    private fun showAutomationEventsDialog() {
        automationEventsDialogController.show()
    }

    /** Тап по кнопке «Сигналы» — открывает только окно сигналов автоматизации. */
    private fun showSignalsDialog() {
        signalsDialogController.show()
    }

    /**
     * The focused host entries let a dialog open another one on a given socket. The onClosed
     * callback is handed on to that dialog.
     */
    override fun openAutomationEvents(focusSocket: Int) {
        automationEventsDialogController.show(focusSocket)
    }

    override fun openAutomationSignals(focusSocket: Int, onClosed: (() -> Unit)?) {
        signalsDialogController.show(focusSocket, onClosed)
    }

    override fun openAutomationSchedule(focusSocket: Int, onClosed: (() -> Unit)?) {
        scheduleDialogController.show(focusSocket, onClosed)
    }

    override fun openAutomationMeasurements(focusSocket: Int, onClosed: (() -> Unit)?) {
        automationMeasurementsDialogController.show("Температура", "C", focusSocket, onClosed)
    }

    override fun openAutomationSingleTime(focusSocket: Int, onClosed: (() -> Unit)?) {
        singleTimeDialogController.show(focusSocket, onClosed)
    }

    /**
     * With no selection, onClosed runs at once so the caller's chain still continues. Otherwise
     * the callback is armed for the next dismissal before the dialog opens.
     */
    override fun openDeviceSettings(onClosed: (() -> Unit)?) {
        val device = currentDevice ?: run {
            onClosed?.invoke()
            return
        }
        deviceSettingsDialogController.setNextDismissCallback(onClosed)
        onDeviceSettingsClicked(device)
    }

    /** Свайп вниз по всей зоне блока. */
    private fun attachSwipeDownToView(
        blockToAnimate: View,
        touchSources: List<View>,
        onTrigger: () -> Unit,
    ) {
        // Delegates to the shared swipe helper: the block animates, while the gesture is read from
        // the listed views.
        dialogSwipeHelper.attachSwipeDownToView(blockToAnimate, touchSources, onTrigger)
    }

    /** Открывает окно «Расписание». */
    private fun showAutomationScheduleDialog() {
        scheduleDialogController.show()
    }

    /** Открывает окно настроек автоматизации по датчикам. */
    private fun showAutomationMeasurementsDialog(
        initialSensorName: String = "Температура",
        unit: String = "C",
    ) {
        automationMeasurementsDialogController.show(initialSensorName, unit)
    }

    /** Открывает окно «Единственное событие» (диапазон времени) из главного экрана. */
    private fun showSingleTimeRangeDialogFromMain() {
        singleTimeDialogController.show()
    }

    // -------------------------------------------------------------------------
    // 6) PUSH-УВЕДОМЛЕНИЯ
    // -------------------------------------------------------------------------

    /** Помечает push, удаляемый на сервере, чтобы повторная загрузка не вернула его. */
    override fun markPushDeleteInFlight(id: Int) {
        // A delete and a clear both put their ids into the same set, so both are hidden from a
        // fetch that lands during the request.
        pendingDeletedPushIds.add(id)
    }

    /** При ошибке DELETE возвращает id в повторную загрузку. */
    override fun finishPushDeleteInFlight(id: Int, success: Boolean) {
        // On success the id stays in the set. It is removed only once a fetched page no longer
        // contains it.
        if (!success) {
            pendingDeletedPushIds.remove(id)
        }
    }

    /** Блокирует пачку id до подтверждения очистки истории. */
    override fun markPushClearInFlight(ids: Collection<Int>) {
        pendingDeletedPushIds.addAll(ids)
    }

    /** При сбое очистки снимает блокировку для повторной загрузки. */
    override fun finishPushClearInFlight(ids: Collection<Int>, success: Boolean) {
        // removeAll takes a set so the ids are looked up without scanning the list.
        if (!success) {
            pendingDeletedPushIds.removeAll(ids.toSet())
        }
    }

    /**
     * Without a bearer token nothing is fetched. Otherwise the first 20 items (offset 0) are
     * loaded.
     */
    override fun fetchPushHistory() {
        if (TokenManager.getBearerToken() == null) return
        lifecycleScope.launch {
            try {
                val page = apiAccountService.fetchPushHistoryPage(20, 0)
                if (page != null) {
                    pushTotal = page.total
                    val fromServer = page.items
                    // Pending ids missing from the page are dropped, since their deletion is
                    // complete, and pending ids still on the page are hidden. Example: pending {5,
                    // 7} with a page of {7, 9} leaves pending {7} and shows only 9.
                    pendingDeletedPushIds.removeAll { id -> fromServer.none { it.id == id } }
                    val visible = fromServer.filterNot { pendingDeletedPushIds.contains(it.id) }
                    pushNotifications.clear()
                    pushNotifications.addAll(
                        PushNotificationsOrder.sortNewestFirst(visible),
                    )
                    // The session, the badge and an open history dialog are all brought in line
                    // with the new list.
                    session.notifications = pushNotifications.toList()
                    updatePushBadge()
                    pushHistoryDialogController.refresh()
                    if (!pushFormAutoOpened) {
                        pushFormAutoOpened = true
                        if (pushNotifications.any { !readPushIds.contains(it.id) }) {
                            pushHistoryDialogController.show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Без обрыва главного потока; при ошибке список просто не обновится.
            }
        }
    }

    /** Бейдж показывает число непрочитанных push-уведомлений. */
    override fun updatePushBadge() {
        // The badge always uses the statusOk color, and it is hidden when the unread count is 0.
        val unreadFirebase = pushNotifications.count { it.id !in readPushIds }
        val c = ThemeColors.statusOk(this)
        binding.tvPushBadge.backgroundTintList = ColorStateList.valueOf(c)
        when {
            unreadFirebase > 0 -> {
                binding.tvPushBadge.text = unreadFirebase.toString()
                binding.tvPushBadge.visibility = View.VISIBLE
            }
            else -> binding.tvPushBadge.visibility = View.GONE
        }
    }

    /**
     * Called after a dialog changes the push lists, so the session snapshot keeps up with them.
     */
    override fun refreshPushUi() {
        session.notifications = pushNotifications.toList()
        session.readPushIds = readPushIds.toSet()
        updatePushBadge()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the latest intent rather than the one the activity was
        // created with.
        setIntent(intent)
        handlePushOpenIntent(intent)
    }

    private fun handlePushOpenIntent(intent: Intent) {
        // The intent is handled only when PushOpenIntents reports an open-history request on it.
        if (!PushOpenIntents.consumeOpenHistory(intent)) {
            return
        }
        // Posted, and the activity state is checked again, so the dialog is not shown on an
        // activity that is finishing or destroyed.
        binding.root.post {
            if (!isFinishing && !isDestroyed) {
                pushHistoryDialogController.show()
            }
        }
    }

    override fun updateApiStatusBar() {
        TokenManager.isLoggedIn()
    }

    private fun showAppSettingsDialog() {
        appSettingsDialogController.show()
    }

    /** Регистрирует FCM-токен на API, чтобы сервер мог слать push. */
    private fun registerFcmTokenIfNeeded() {
        // Only a logged-in user registers. A failed token task does nothing, and a successful one
        // hands the token to registerFcmToken in lifecycleScope.
        if (!TokenManager.isLoggedIn()) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val fcmToken = task.result
                lifecycleScope.launch {
                   registerFcmToken(fcmToken)
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // 7) МЕНЮ И ДИАЛОГ ТРЕВОГИ
    // -------------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu) // используем общий файл из res/menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The single toolbar item opens the app settings dialog; any other item goes to the
            // default handling.
            R.id.action_menu -> { showAppSettingsDialog(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // A pending app update install is resumed each time the screen returns to the foreground.
        appUpdateManager.resumePendingInstall()
        pushPollingJob?.cancel()
        // Polls every 30 s while the screen is resumed. fetchPushHistory launches its own
        // coroutine, so the loop does not wait for a fetch to finish, and onPause cancels the
        // loop.
        pushPollingJob = lifecycleScope.launch {
            while (true) {
                fetchPushHistory()
                delay(30000L)
            }
        }
        // An alarm that arrived while the screen was not visible is shown on return.
        AiAlarms.getLastPendingAlarm()?.let { showAiAlarmDialog(it) }
    }

    private fun showAiAlarmDialog(alarm: AiAlarmInfo) {
        // Skipped for a finishing or destroyed activity. A dialog already showing is dismissed
        // first, so only the latest alarm is on screen.
        if (isFinishing || isDestroyed) return
        aiAlarmDialog?.takeIf { it.isShowing }?.dismiss()
        // alarm.siren selects the stronger title; the message is the alarm text.
        val title = if (alarm.siren) "СИРЕНА — сигнал от ассистента" else "Сигнал от ассистента"
        aiAlarmDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(alarm.text)
            .setPositiveButton("Принято") { d, _ ->
                d.dismiss()
                // Only "Принято" acknowledges the alarm, in a coroutine. "Закрыть" and cancelling
                // just close the dialog.
                lifecycleScope.launch { acknowledgeAiAlarm(alarm) }
            }
            .setNegativeButton("Закрыть") { d, _ -> d.dismiss() }
            .setCancelable(true)
            .create()
        aiAlarmDialog?.show()
    }

    // -------------------------------------------------------------------------
    // 8) РЕАЛИЗАЦИЯ MainActivityUiHost
    // -------------------------------------------------------------------------

    override val hostActivity: AppCompatActivity
        get() = this

    override val hostLifecycleScope: LifecycleCoroutineScope
        get() = lifecycleScope

    override val journalAdapter: LogAdapter
        get() = logAdapter

    override val journalLogger: JournalLogger
        get() = journalLog

    override val deviceAdapter: DeviceAdapter
        get() = adapter

    override val hasSelectedDevice: Boolean
        get() = currentDevice != null

    override fun navigateToLogin() {
        // finish() removes the main screen, so Back from the login screen does not return to it.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun startScan() {
        deviceScanCoordinator.startScan()
    }

    override fun requestWifiStatePermission(ssid: String, password: String) {
        // The credentials are stored before the request, so onRequestPermissionsResult can use
        // them when the answer arrives.
        pendingWifiSsid = ssid
        pendingWifiPassword = password
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CHANGE_WIFI_STATE), REQUEST_WIFI_PERMISSION)
    }

    override fun showMessageDialog(title: String, message: String) {
        MessageDialogHelper.showMessage(this, title, message)
    }

    override fun showDeviceUnavailable(device: Device) {
        DeviceUnavailableDialog.show(this, device)
    }

    override fun showDeviceSaveFailed(device: Device) {
        DeviceUnavailableDialog.showSaveFailed(this, device)
    }

    override fun showIrRemoteSetupDialog(device: Device, socket: Int?, action: Boolean?) {
        irRemoteSetupDialogController.show(device, socket, action)
    }

    override fun showGraphsDialog(device: Device, initialSensor: String?) {
        graphsDialogController.show(device, initialSensor)
    }

    override fun showUtilitiesDialog(device: Device) {
        utilitiesDialogController.show(device)
    }

    override fun requestOtaBinFilePicker(deviceIp: String) {
        firmwareOtaController.requestBinFilePicker(deviceIp)
    }

    override fun requestOtaFirmwareUpdate(device: Device) {
        firmwareOtaController.requestBinFilePicker(device)
    }

    override fun requestOtaOpenBrowser(device: Device) {
        firmwareOtaController.armOtaAndOpenBrowser(device)
    }

    override fun requestOtaCheckUpdates(device: Device, currentVerPo: String?) {
        firmwareOtaController.checkUpdatesAndPull(device, currentVerPo)
    }

    override suspend fun executeDeviceCommand(
        device: Device,
        cmdRequest: CommandFactory.CommandRequest,
        timeoutMs: Long,
    ): String? {
        // Only the reply text of the runner result is returned to the dialog.
        return deviceCommandRunner.execute(device, cmdRequest, timeoutMs).value
    }

    override suspend fun fetchDeviceOtaResult(
        deviceId: String,
        sinceEpochMs: Long,
        session: String?,
    ): DeviceOtaResultResponse? {
        return apiCommandRepository.fetchDeviceOtaResult(deviceId, sinceEpochMs, session)
    }

    override suspend fun fetchDeviceOtaResultBySession(
        sinceEpochMs: Long,
        session: String?,
    ): DeviceOtaResultResponse? {
        return apiCommandRepository.fetchDeviceOtaResultBySession(sinceEpochMs, session)
    }

    override suspend fun pollOtaTerminalFromServer(
        device: Device,
        session: String,
        targetVersion: String,
    ): OtaTerminalPoll? {
        // Looks the OTA result up by the device's API id when it has one, otherwise by session
        // alone. sinceEpochMs is 0, so no time bound is applied.
        val apiId = device.apiDeviceId
        val row = if (!apiId.isNullOrBlank()) {
            apiCommandRepository.fetchDeviceOtaResult(apiId, 0L, session)
        } else {
            apiCommandRepository.fetchDeviceOtaResultBySession(0L, session)
        }
        // Returns null when there is no row or the row has no result, so the caller keeps polling
        // or gives up on its own terms.
        val result = row?.result ?: return null
        // A result for another target version is not this update's.
        if (!result.target_version.isNullOrBlank() && compareFirmwareVersions(result.target_version, targetVersion) != 0) return null
        // phase is the type without its "ota_" prefix, and an error falls back to the row's error
        // when the result has none.
        val type = result.type.orEmpty()
        return OtaTerminalPoll(
            deviceId = row.device_id,
            type = type,
            phase = type.removePrefix("ota_"),
            versionAfter = result.installed_version,
            error = result.error ?: row.error,
            alert = result.alert,
        )
    }

    override suspend fun fetchApiDevices(): List<ApiDevice>? {
        return apiCommandRepository.fetchApiDevicesFromServer()
    }

    override fun updateDeviceNameInList(device: Device, newName: String) {
        // The entry is matched by IP. The selection is reassigned so that the new name is
        // persisted with it.
        val index = adapter.items.indexOfFirst { it.ip == device.ip }
        if (index != -1) {
            val updated = adapter.items[index].copy(name = newName)
            adapter.items = adapter.items.toMutableList().also { it[index] = updated }
            if (currentDevice?.ip == device.ip) {
                currentDevice = updated
                applyListSelection(updated, false)
            }
        }
    }

    override fun removeApiDeviceFromList(apiDeviceId: String) {
        // A blank id is refused. The list and the session change only when an entry was actually
        // removed, and a selected device that was removed is deselected.
        if (apiDeviceId.isBlank()) return
        val remaining = adapter.items.filterNot { it.isApi && it.apiDeviceId == apiDeviceId }
        if (remaining.size != adapter.items.size) {
            adapter.items = remaining
            session.devices = remaining
            if (currentDevice?.isApi == true && currentDevice?.apiDeviceId == apiDeviceId) {
                currentDevice = null
                applyListSelection(null, false)
            }
        }
    }

    override suspend fun requestStatus(device: Device): DeviceStatus? {
        // A status reply updates the device; no reply marks it offline. Either way the caller gets
        // the same value.
        val result = deviceStatusService.requestStatus(device)
        if (result.value != null) {
            applyDeviceUpdate(device, result.device)
        } else {
            setDeviceOnline(device, false)
        }
        return result.value
    }

    override fun addLogMessage(message: String) {
        journalLog.logSystem(message)
    }

    override fun logSent(deviceName: String?, deviceIp: String?, command: String, message: String?) {
        journalLog.logSent(deviceName, deviceIp, command, message)
    }

    override fun logReceived(deviceName: String?, deviceIp: String?, jsonStr: String) {
        journalLog.logReceived(deviceName, deviceIp, jsonStr)
    }

    override fun logError(deviceName: String?, deviceIp: String?, errorMessage: String) {
        journalLog.logError(deviceName, deviceIp, errorMessage)
    }

    /** Текущее выбранное устройство. */
    override var currentDevice: Device? = null
        set(device) {
            // The pending switch batch is cancelled when the selection goes from null to a device,
            // from a device to null, or to a device that does not match the old one. An updated
            // copy of the same device keeps the batch, and the rollback state is cleared only when
            // the selection is cleared.
            val previous = field
            // При смене устройства отменяем незавершённый пакет переключений розеток
            if ((device == null && previous != null) ||
                (device != null && previous == null) ||
                (device != null && previous != null && !device.matches(previous))
            ) {
                rozSwitchBatch.cancelPending()
                if (device == null) {
                    lastConfirmedRoz = emptyList()
                }
            }
            // Each assignment, including the same device, is written to the session and to
            // preferences.
            field = device
            session.selected = device
            persistSelectedDevice(device)
        }

    /** Сохраняет выбранное устройство в настройках для восстановления при следующем запуске. */
    private fun persistSelectedDevice(device: Device?) {
        // Clearing removes sel_api_id, sel_ip and sel_name but leaves sel_is_api.
        // restoreSelectedDevice returns null first when sel_name is missing.
        val editor = prefs.edit()
        if (device == null) {
            editor.remove("sel_api_id")
            editor.remove("sel_ip")
            editor.remove("sel_name")
        } else {
            editor.putBoolean("sel_is_api", device.isApi)
            editor.putString("sel_api_id", device.apiDeviceId)
            editor.putString("sel_ip", device.ip)
            editor.putString("sel_name", device.name)
        }
        editor.apply()
    }

    private fun restoreSelectedDevice(): Device? {
        // An API device is rebuilt with an empty IP and the API channel, and it needs its stored
        // id. A LAN device is rebuilt from name and IP, and a missing IP becomes "".
        val name = prefs.getString("sel_name", null) ?: return null
        if (prefs.getBoolean("sel_is_api", false)) {
            val apiId = prefs.getString("sel_api_id", null) ?: return null
            return Device(name = name, ip = "", channel = DeviceChannel.API, apiDeviceId = apiId)
        }
        return Device(name, prefs.getString("sel_ip", "") ?: "")
    }

    override fun setSuppressRozListeners(suppress: Boolean) {
        suppressRozListeners = suppress
    }

    /**
     * Dialogs can check this before acting on the switches.
     */
    override val isRozSwitchBatchBusy: Boolean get() = rozSwitchBatch.isBusy()

    override fun rememberConfirmedRoz(roz: List<Int>) {
        // An empty list is ignored, so a reply without socket states does not erase the rollback
        // baseline.
        if (roz.isNotEmpty()) {
            lastConfirmedRoz = roz
        }
    }

    override fun loadDevicePort(deviceIp: String): Int? {
        // -1 marks a missing key, and only 1..65535 is accepted. Example: a stored 0 or 70000
        // returns null.
        val port = prefs.getInt("device_port_$deviceIp", -1)
        return if (port in 1..65535) port else null
    }

    override fun updateDeviceProtocolVersion(device: Device, jsonStr: String): Device {
        return DeviceParser.updateProtocolVersion(device, jsonStr)
    }

    override fun updateAutomationIndicators(
        device: Device,
        rozRasp: List<Int>?,
        gradusEn: List<Int>?,
        vlagaEn: List<Int>?,
        svetEn: List<Int>?,
        odnRasp: List<Int>?,
        contactEn: List<List<Int>>?,
    ) {
        // Indicators are painted only if the device is still selected, so a late reply for another
        // device does not change the visible block.
        if (currentDevice?.matches(device) == true) {
            deviceInfoPresenter.updateAutomationIndicators(rozRasp, gradusEn, vlagaEn, svetEn, odnRasp, contactEn)
        }
    }

    /** Прогревает кэши расписания и автоматизации для устройства. */
    override suspend fun warmShellCaches(device: Device) {
        // The schedule pool is read first and then the automation data. Each result's device
        // update is applied before the next request.
        val poolResult = scheduleService.requestSchedulePool(device)
        applyDeviceUpdate(device, poolResult.device)
        val drResult = automationService.requestAutomationDRAll(device)
        applyDeviceUpdate(device, drResult.device)
    }

    /**
     * Each wrapper below applies the service's device update first and then returns the value. For
     * writes, a null value counts as false.
     */
    override suspend fun requestAutomationDRAll(device: Device): AutomationDrResponse? {
        val result = automationService.requestAutomationDRAll(device)
        applyDeviceUpdate(device, result.device)
        return result.value
    }

    override suspend fun requestAutomationRR(device: Device): AutomationRRResponse? {
        val result = automationService.requestAutomationRR(device)
        applyDeviceUpdate(device, result.device)
        return result.value
    }

    override suspend fun requestAutomationFlags(device: Device): AutomationRRResponse? {
        val result = automationService.requestAutomationFlags(device)
        applyDeviceUpdate(device, result.device)
        return result.value
    }

    override suspend fun sendAutomationDW(
        device: Device,
        type: AutomationType,
        uslovie: List<Int>,
        value: List<Int>,
        action: List<Int>,
        gister: List<Int>,
    ): Boolean {
        val result = automationService.sendAutomationDW(device, type, uslovie, value, action, gister)
        applyDeviceUpdate(device, result.device)
        return result.value == true
    }

    override suspend fun sendAutomationDWAll(
        device: Device,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        temp: SensorChannelWrite,
        vlaga: SensorChannelWrite,
        svet: SensorChannelWrite,
        sensorCombine: List<Int>,
        baseline: AutomationDrResponse?,
        tempEvt: List<Int>,
        vlagaEvt: List<Int>,
        svetEvt: List<Int>,
    ): Boolean {
        val result = automationService.sendAutomationDWAll(
            device, tempEn, vlagaEn, svetEn, temp, vlaga, svet,
            sensorCombine, baseline, tempEvt, vlagaEvt, svetEvt,
        )
        applyDeviceUpdate(device, result.device)
        return result.value == true
    }

    override suspend fun sendAutomationRW(
        device: Device,
        socketControls: List<AutomationSocketControls>,
        flagsBaseline: AutomationFlagsWwPatch.Baseline?,
        contacts: DryContactsWrite?,
    ): Boolean {
        // Снимок состояния чекбоксов и групп эффектов каждой розетки
        val flags = socketControls.map { controls ->
            AutomationSocketFlags(
                controls.cbTemp.isChecked,
                controls.cbTempEvt.isChecked,
                controls.cbHum.isChecked,
                controls.cbHumEvt.isChecked,
                controls.cbLight.isChecked,
                controls.cbLightEvt.isChecked,
                controls.cbSchedule.isChecked,
                controls.cbScheduleEvt.isChecked,
                controls.cbOnce.isChecked,
                controls.cbOnceEvt.isChecked,
                controls.cbMotion.isChecked,
                controls.cbMotionEvt.isChecked,
                controls.grpSchedule.wire(),
                controls.grpTemp.wire(),
                controls.grpHum.wire(),
                controls.grpLight.wire(),
                controls.grpMotion.wire(),
                controls.grpContact.map { it.wire() },
                controls.cbContactEn.map { it.isChecked },
            )
        }
        // The flag list has one entry per socket, in the order of socketControls: the enable and
        // event checkboxes for each source, the group wires, then the per-contact groups and
        // enables.
        val result = automationService.sendAutomationRW(device, flags, flagsBaseline, contacts)
        applyDeviceUpdate(device, result.device)
        return result.value == true
    }

    override suspend fun sendAutomationRWFromArrays(
        device: Device,
        tempEn: List<Int>,
        vlagaEn: List<Int>,
        svetEn: List<Int>,
        odnRasp: List<Int>,
        rozRasp: List<Int>,
        flagsBaseline: AutomationFlagsWwPatch.Baseline?,
        tempEvt: List<Int>,
        vlagaEvt: List<Int>,
        svetEvt: List<Int>,
        ddvigEn: List<Int>,
        rozEvt: List<Int>,
        odnEvt: List<Int>,
        contacts: DryContactsWrite?,
    ): Boolean {
        // ddvigEvt and the source groups come from the baseline when there is one. Otherwise an
        // empty list and a default SourceGroupFlags are sent.
        val result = automationService.sendAutomationRWFromArrays(
            device, tempEn, vlagaEn, svetEn, odnRasp, rozRasp,
            tempEvt, vlagaEvt, svetEvt, flagsBaseline, ddvigEn,
            ddvigEvt = flagsBaseline?.ddvigEvt.orEmpty(),
            rozEvt = rozEvt,
            odnEvt = odnEvt,
            groups = flagsBaseline?.groups ?: SourceGroupFlags(),
            contacts = contacts,
        )
        applyDeviceUpdate(device, result.device)
        return result.value == true
    }

    override suspend fun sendAutomationActPatch(device: Device, actPatch: JSONObject): Boolean {
        // Returns the service's Boolean directly; there is no device update to apply here.
        return automationService.sendAutomationActPatch(device, actPatch)
    }

    override suspend fun requestSchedulePool(device: Device): SchedulePool? {
        val result = scheduleService.requestSchedulePool(device)
        applyDeviceUpdate(device, result.device)
        return result.value
    }

    override suspend fun sendScheduleRw(
        device: Device,
        channel: Int,
        periods: List<Triple<Int, Int, Int>>,
    ): Boolean {
        val result = scheduleService.sendScheduleRw(device, channel, periods)
        applyDeviceUpdate(device, result.device)
        return result.value == true
    }

    override suspend fun sendSingleTimeRw(
        device: Device,
        channel: Int,
        startTime: Int,
        endTime: Int,
        daysMask: Int,
    ): Boolean {
        val result = scheduleService.sendSingleTimeRw(device, channel, startTime, endTime, daysMask)
        applyDeviceUpdate(device, result.device)
        return result.value == true
    }

    override suspend fun sendDeviceTz(device: Device, tzMinutes: Int): Boolean {
        val result = deviceSettingsService.sendDeviceTz(device, tzMinutes)
        applyDeviceUpdate(device, result.device)
        // Success is judged by DeviceResponseParser on the raw reply, not by the value being
        // non-null.
        return DeviceResponseParser.isWriteSuccess(result.value)
    }

    override suspend fun sendSelectedIpCommand(command: String, timeoutMs: Long): String {
        // Throws IllegalStateException when no device is selected or no reply arrives, so callers
        // must catch it. The command goes out as JSON with DevMsg, name and prot_v.
        val device = currentDevice ?: error("Не выбрано устройство")
        val json = JSONObject().put("DevMsg", command).put("name", device.name)
            .put("prot_v", CommandFactory.PROTOCOL_VERSION).toString()
        val result = deviceCommandRunner.execute(device, CommandFactory.rawCommand(json, command), timeoutMs)
        applyDeviceUpdate(device, result.device)
        return result.value ?: error("Нет ответа на $command")
    }

    /**
     * Gives the automation dialogs the TEMP, HUM and LIGHT slots of one socket, built from the
     * device's live data.
     */
    override val deviceRepository = object : DeviceRepository {
        // Read from the device's DR (the service caches it, so one read serves every socket) and
        // its SIR rows 3..5; the socket names are not part of the slots.
        override suspend fun readSocketSlots(deviceId: String, socketIndex: Int, rozNames: List<String>): MutableList<SensorTypeSlot> {
            // These three default slots are returned untouched when no listed device has the given
            // identity or the automation data cannot be read.
            val slots = mutableListOf(SensorTypeSlot(SensorKind.TEMP), SensorTypeSlot(SensorKind.HUM), SensorTypeSlot(SensorKind.LIGHT))
            val device = adapter.items.firstOrNull { it.commandIdentity() == deviceId } ?: return slots
            val dr = requestAutomationDRAll(device) ?: return slots
            val sir = requestAutomationFlags(device)?.actFlags?.sir
            val en = listOf(dr.tempEn, dr.vlagaEn, dr.svetEn)
            val evt = listOf(dr.tempEvt, dr.vlagaEvt, dr.svetEvt)
            // Entry socketIndex is the live slots list and every earlier entry is empty, so rules
            // loaded for that socket fill these slots. Example: socketIndex 2 gives [[], [],
            // slots].
            val bySocket = List(socketIndex) { emptyList<SensorTypeSlot>() } + listOf(slots)
            listOf(dr.temp, dr.vlaga, dr.svet).forEachIndexed { i, settings ->
                slots[i].automationEnabled = en[i].getOrNull(socketIndex) == 1
                // A flag counts as on only when it is exactly 1, and a missing socket index reads
                // as off.
                slots[i].eventEnabled = evt[i].getOrNull(socketIndex) == 1
                // The siren row is 3 + slot index, so LIGHT (i = 2) reads row 5. A missing sir
                // table reads as off.
                slots[i].sirenEnabled = sir?.getOrNull(3 + i)?.getOrNull(socketIndex) == 1
                // The socket is passed as a 1-based number (socketIndex + 1).
                settings?.let { loadRulesFromSettings(it, socketIndex + 1, bySocket, slots[i].kind) }
            }
            return slots
        }
    }

    override suspend fun saveAutomationMeasurements(
        device: Device,
        socketCount: Int,
        socketSlots: List<List<SensorTypeSlot>>,
        groupModes: List<SensorCombineMode>,
        baseline: AutomationDrResponse?,
        actFlags: AutomationActFlags.State?,
    ): Boolean {
        // Slot k of each socket: 0 TEMP, 1 HUM, 2 LIGHT; a missing slot or rule is sent as 0 / default.
        fun flags(k: Int, on: (SensorTypeSlot) -> Boolean) =
            (0 until socketCount).map { s -> if (socketSlots.getOrNull(s)?.getOrNull(k)?.let(on) == true) 1 else 0 }
        // Sends the first two rules of each socket for one sensor. Missing rules become a default
        // SensorRule, so a socket with one rule sends a default second rule.
        fun channel(k: Int): SensorChannelWrite {
            val rules = (0 until socketCount).map { s -> socketSlots.getOrNull(s)?.getOrNull(k)?.rules.orEmpty() }
            val r1 = rules.map { it.getOrNull(0) ?: SensorRule() }
            val r2 = rules.map { it.getOrNull(1) ?: SensorRule() }
            return SensorChannelWrite(
                r1.map { it.uslovie }, r1.map { it.value }, r1.map { it.action }, r1.map { it.gister },
                r2.map { it.uslovie }, r2.map { it.value }, r2.map { it.action }, r2.map { it.gister },
            )
        }
        // A missing group mode is sent as AND. The event flags follow the same slot order as the
        // enable flags.
        val ok = sendAutomationDWAll(
            device, flags(0) { it.automationEnabled }, flags(1) { it.automationEnabled }, flags(2) { it.automationEnabled },
            channel(0), channel(1), channel(2),
            (0 until socketCount).map { groupModes.getOrElse(it) { SensorCombineMode.AND }.wire },
            baseline, flags(0) { it.eventEnabled }, flags(1) { it.eventEnabled }, flags(2) { it.eventEnabled },
        )
        // If the DW write fails, the siren patch is not sent.
        if (!ok) return false
        // SIR rows 3..5 follow the slots (a socket without one keeps its value); only what differs
        // from actFlags is sent.
        val base = actFlags ?: AutomationActFlags.State()
        // In rows 3..5, each socket that has a slot gets its sirenEnabled value. Example: row 4 of
        // socket 1 takes slot 1 (HUM) of that socket, and other rows are kept.
        val act = base.copy(sir = base.sir.mapIndexed { row, old ->
            if (row !in 3..5) old else old.mapIndexed { s, v ->
                socketSlots.getOrNull(s)?.getOrNull(row - 3)?.let { if (it.sirenEnabled) 1 else 0 } ?: v
            }.toMutableList()
        })
        // Only the fields that differ from the base are sent. The patch's outcome does not change
        // the true that is returned.
        val patch = AutomationActFlags.buildPatch(act, base)
        if (patch.length() > 0) sendAutomationActPatch(device, patch)
        return true
    }

    override fun applyDeviceUpdate(original: Device, updated: Device) {
        // An equal device means nothing to write. Otherwise the entry matching the original is
        // replaced.
        if (updated == original) return
        val index = adapter.items.indexOfFirst { it.matches(original) }
        if (index != -1) {
            adapter.items = adapter.items.toMutableList().also { it[index] = updated }
            // When the selection is the changed device, it is reassigned (which persists it),
            // highlighted and given the new socket names.
            if (currentDevice?.matches(original) == true) {
                currentDevice = updated
                applyListSelection(updated, false)
                session.selected = updated
                deviceInfoPresenter.applyRozNameLabels(updated.rozNames)
            }
            // The session copy of the list is refreshed only when an entry was found.
            session.devices = adapter.items
        }
    }

    override fun setDeviceOnline(device: Device, online: Boolean) {
        // The device's list entry is preferred over the argument, so other fields already in the
        // list are kept.
        val existing = adapter.items.firstOrNull { it.matches(device) } ?: device
        // The list is already right here. A selected device whose online flag differs is synced
        // alone, so the list is not rewritten.
        if (existing.isOnline == online) {
            // Список уже актуален — синхронизируем только текущее устройство
            if (currentDevice?.matches(device) == true) {
                if (currentDevice?.isOnline == online) return
                currentDevice = existing.copy(isOnline = online)
                session.selected = currentDevice
            }
            return
        }
        // Example: a listed device shown online that gets false here is replaced by a copy with
        // isOnline false, and the selection follows it.
        applyDeviceUpdate(existing, existing.copy(isOnline = online))
    }

}
