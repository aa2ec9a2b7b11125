/*
 * Runs firmware updates for one device at a time from the UI, by three routes: uploading a local
 * .bin file over the LAN, arming the device and opening its /update page in a browser, or a
 * server-driven pull in which the device downloads the image itself. The file route stores the
 * chosen device in pendingDevice until the document picker returns. It then retries arm-and-upload
 * through FirmwareOtaService, up to two attempts. The pull route runs catalog fetch, choice
 * dialog, ota_pull with a random session id, an acceptance check, a wait through
 * OtaPullResultWait, and finally applyOtaTerminalResult. pullSessionActive keeps a second pull
 * from starting until the whole chain, including the result wait, has finished. Every dialog is
 * built on the host activity, and the suspending work runs in the host's lifecycle scope.
 */
package com.example.relebot.ui.dialog

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relebot.Device
import com.example.relebot.R
import com.example.relebot.api.FirmwareLatestResponse
import com.example.relebot.command.CommandFactory
import com.example.relebot.domain.parser.DeviceResponseParser
import com.example.relebot.service.FirmwareCatalogResult
import com.example.relebot.service.FirmwareCatalogService
import com.example.relebot.service.FirmwareOtaService
import com.example.relebot.service.LinkQualityStore
import com.example.relebot.service.OtaErrorGuide
import com.example.relebot.service.compareFirmwareVersions
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds every dialog on host.hostActivity and launches every coroutine in
 * host.hostLifecycleScope. Device commands and logging go through the host as well. The catalog
 * service has a default instance; the OTA upload service must be supplied by the caller.
 */
class FirmwareOtaController(
    internal val host: MainActivityUiHost,
    private val firmwareOtaService: FirmwareOtaService,
    private val firmwareCatalogService: FirmwareCatalogService = FirmwareCatalogService(),
) {
    /**
     * Read through the host on every access instead of being cached. The property initialiser
     * below already needs it, so the host activity must exist when the controller is constructed.
     */
    internal val activity: AppCompatActivity get() = host.hostActivity
    /**
     * Carries the device from requestBinFilePicker to the picker callback, because the
     * OpenDocument result delivers only a Uri. It is null whenever no pick is in progress.
     */
    private var pendingDevice: Device? = null

    /**
     * Защита от повторного запуска проверки обновлений,
     * пока предыдущая сессия не завершилась.
     */
    private val pullSessionActive = AtomicBoolean(false)

    /**
     * Registered in a property initialiser. AndroidX requires registerForActivityResult to run
     * before the activity reaches STARTED, so this controller has to be created early in the
     * activity's life, for example in onCreate.
     */
    private val filePickerLauncher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        val device = pendingDevice
        // Cleared before the upload starts, so a later pick that is cancelled can never reuse a
        // stale device.
        pendingDevice = null
        // The Uri is null when the user backs out of the picker. In that case nothing happens,
        // apart from the device having been cleared.
        if (uri != null && device != null) {
            uploadFirmware(device, uri)
        }
    }

    fun requestBinFilePicker(device: Device) {
        val hasLanIp = !device.ip.isBlank() && device.ip != "0.0.0.0"
        if (!hasLanIp) {
            AlertDialog.Builder(activity)
                .setTitle("Обновление прошивки")
                .setMessage(
                    "Для заливки файла нужен локальный IP устройства в той же сети Wi\u2011Fi. " +
                        "Удалённо можно только включить приём прошивки на устройстве; " +
                        "сам файл заливайте с ПК в локальной сети."
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // Must be set before launch, because the callback reads it once the picker returns.
        pendingDevice = device
        filePickerLauncher.launch(arrayOf("application/octet-stream", "*/*"))
    }

    fun requestBinFilePicker(deviceIp: String) {
        // Looks the device up by ip among the adapter items. When nothing matches, it builds a
        // Device from an empty string and the ip, and the same LAN check then applies to that ip.
        val device = host.deviceAdapter.items.find { it.ip == deviceIp }
            ?: Device("", deviceIp)
        requestBinFilePicker(device)
    }

    fun armOtaAndOpenBrowser(device: Device) {
        host.hostLifecycleScope.launch {
            // Arming is sent first. If the device does not confirm it, with a null reply or a
            // status other than ok/armed, the arm-failure guide is shown and the browser is never
            // opened.
            if (!armOta(device)) {
                AlertDialog.Builder(activity)
                    .setTitle("Обновление прошивки")
                    .setMessage(OtaErrorGuide.explainArmFailed().toUserMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@launch
            }
            val ip = device.ip
            // Arming has succeeded but there is no address to build a URL from. The user gets
            // instructions to open the page manually from a PC.
            if (ip.isBlank()) {
                AlertDialog.Builder(activity)
                    .setTitle("Приём прошивки включён")
                    .setMessage(
                        "На ~30 минут устройство готово принять файл. " +
                            "Откройте в браузере на ПК (та же сеть): http://<IP_устройства>/update"
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@launch
            }
            // startActivity throws when no app can handle the http URL. That case is only logged,
            // and the device stays armed.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://$ip/update"))
                activity.startActivity(intent)
            } catch (e: Exception) {
                host.addLogMessage("Не удалось открыть страницу обновления для ${device.name}")
            }
        }
    }

    /**
     * Проверка обновлений на сервере.
     *
     * Сначала запрашивается каталог прошивок (см. [FirmwareCatalogService]), затем
     * пользователь выбирает действие: установить актуальную версию или откатиться
     * к предыдущей. Только после выбора устройству уходит команда ota_pull — оно само
     * скачивает файл (значит, у модуля должен быть интернет: Wi‑Fi или GPRS).
     * На любом шаге можно нажать «Отмена».
     */
    fun checkUpdatesAndPull(device: Device, currentVerPo: String?) {
        // Atomically claims the single pull session. If another check or pull is still running,
        // including its long result wait, this call only shows a notice and returns without
        // touching the flag.
        if (!pullSessionActive.compareAndSet(false, true)) {
            AlertDialog.Builder(activity)
                .setTitle("Проверка обновлений")
                .setMessage("Обновление уже выполняется. Дождитесь завершения или отмены.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // Диалог ожидания ответа каталога.
        val pullView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_ota_progress, null)
        val tvStatus = pullView.findViewById<TextView>(R.id.tvOtaStatus)
        val progress = pullView.findViewById<ProgressBar>(R.id.pbOtaUpload)
        progress.isIndeterminate = true
        tvStatus.text = "Запрос обновлений с сервера…"
        // Set by the dialog's Cancel button, which also closes the dialog. The catalog request
        // itself is not interrupted; the flag is read only after fetchLatest returns.
        var cancelled = false
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("Проверка обновлений")
            .setView(pullView)
            .setCancelable(false)
            .setNegativeButton("Отмена") { _, _ -> cancelled = true }
            .create()
        progressDialog.show()
        host.addLogMessage("Обновление: проверка на сервере…")

        // The try/finally covers the whole pull, including runOtaPullAndWait and its result wait.
        // The session lock is therefore released only when the coroutine ends, whether by return,
        // completion or exception.
        host.hostLifecycleScope.launch {
            try {
                when (val result = firmwareCatalogService.fetchLatest()) {
                    is FirmwareCatalogResult.NotPublished -> {
                        progressDialog.dismiss()
                        host.addLogMessage("Обновление: на сервере нет прошивки")
                        AlertDialog.Builder(activity)
                            .setTitle("Проверка обновлений")
                            .setMessage(
                                result.message + "\n\n" +
                                    "Можно залить вручную: «Прошивка из файла» по локальной сети."
                            )
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    is FirmwareCatalogResult.Error -> {
                        progressDialog.dismiss()
                        host.addLogMessage("Обновление: ошибка списка версий — ${result.message}")
                        AlertDialog.Builder(activity)
                            .setTitle("Проверка обновлений")
                            .setMessage(result.message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    is FirmwareCatalogResult.Ok -> {
                        // Cancel is honoured only on the Ok branch. NotPublished and Error show
                        // their dialog regardless, since the user needs the outcome either way.
                        if (cancelled) {
                            progressDialog.dismiss()
                            host.addLogMessage("Обновление: отменено")
                            return@launch
                        }
                        // Закрываем диалог ожидания и показываем выбор действия.
                        progressDialog.dismiss()
                        // Suspends until the user presses a button in the choice dialog or
                        // dismisses it.
                        val choice = showFirmwareChoiceDialog(result.manifest, currentVerPo)
                        // The cancelled check repeats the earlier one, because the flag cannot
                        // change while the progress dialog is already dismissed.
                        if (choice == FirmwareChoice.CANCEL || cancelled) {
                            host.addLogMessage("Обновление: закрыто без действий")
                            return@launch
                        }
                        // Разбираем выбранное действие в цель обновления.
                        var targetVersion = ""
                        var targetUrl = ""
                        var targetSha: String? = null
                        var targetSize: Long? = null
                        var force = false
                        when (choice) {
                            FirmwareChoice.INSTALL_CURRENT -> {
                                targetVersion = result.manifest.version.orEmpty()
                                targetUrl = result.manifest.url.orEmpty()
                                targetSha = result.manifest.sha256
                                targetSize = result.manifest.size
                                // A positive comparison, which the choice dialog describes as the
                                // device running a newer version than the server, makes the
                                // install a forced downgrade. For example, current "2.1" against
                                // latest "2.0" gives force = true.
                                force = compareFirmwareVersions(currentVerPo, targetVersion) > 0
                            }
                            FirmwareChoice.ROLLBACK_PREVIOUS -> {
                                val prev = result.manifest.previous
                                // The choice dialog offers rollback only when the previous version
                                // and URL are non-blank. This check repeats that rule, because the
                                // manifest is read again here.
                                if (prev == null || prev.url.isNullOrBlank() || prev.version.isNullOrBlank()) {
                                    host.addLogMessage("Обновление: откат недоступен")
                                    AlertDialog.Builder(activity)
                                        .setTitle("Откат недоступен")
                                        .setMessage("На сервере нет предыдущей версии для отката.")
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show()
                                    return@launch
                                }
                                // Откат всегда выполняется с force.
                                targetVersion = prev.version.orEmpty()
                                targetUrl = prev.url.orEmpty()
                                targetSha = prev.sha256
                                targetSize = prev.size
                                force = true
                            }
                            FirmwareChoice.CANCEL -> return@launch
                        }
                        // Новый диалог прогресса для запуска обновления на устройстве.
                        val timelineView =
                            LayoutInflater.from(activity).inflate(R.layout.dialog_ota_progress, null)
                        val tvSend = timelineView.findViewById<TextView>(R.id.tvOtaStatus)
                        val pbSend = timelineView.findViewById<ProgressBar>(R.id.pbOtaUpload)
                        pbSend.isIndeterminate = true
                        tvSend.text = "Запуск обновления на устройстве…"
                        // Resets the flag so that the catalog-phase state cannot abort the pull.
                        // The { cancelled } lambda passed below reads this variable live, so the
                        // new dialog's Cancel button reaches the wait loop.
                        cancelled = false
                        val sendDialog = AlertDialog.Builder(activity)
                            .setTitle(
                                if (choice == FirmwareChoice.ROLLBACK_PREVIOUS) "Откат прошивки"
                                else "Обновление с сервера"
                            )
                            .setView(timelineView)
                            .setCancelable(false)
                            .setNegativeButton("Отмена") { _, _ -> cancelled = true }
                            .create()
                        sendDialog.show()
                        host.addLogMessage(
                            if (choice == FirmwareChoice.ROLLBACK_PREVIOUS)
                                "Обновление: откат → ${targetVersion}"
                            else
                                "Обновление: установка → ${targetVersion}"
                        )
                        // Runs inside the try. The pull session therefore stays locked until the
                        // device result, the timeout or the cancellation has been handled.
                        runOtaPullAndWait(
                            device, targetVersion, targetUrl, targetSha, targetSize, force,
                            sendDialog, tvSend, pbSend, { cancelled }, currentVerPo,
                        )
                    }
                }
            } finally {
                // Releases the lock on every exit path, including exceptions and coroutine
                // cancellation, so a later check can start.
                pullSessionActive.set(false)
            }
        }
    }

    private suspend fun showFirmwareChoiceDialog(
        manifest: FirmwareLatestResponse,
        currentVerPo: String?,
    ): FirmwareChoice {
        val latestVersion = manifest.version.orEmpty()
        val prevVersion = manifest.previous?.version
        val prevUrl = manifest.previous?.url
        // Only the sign and zero of this result are used: below zero means the server has newer
        // firmware, zero means the same version, above zero means the device is newer.
        val cmp = compareFirmwareVersions(currentVerPo, latestVersion)
        val current = currentVerPo?.takeIf { it.isNotBlank() } ?: "—"
        // Converts bytes to mebibytes. For example, a size of 1572864 gives 1.50 МБ, while a
        // missing or zero size shows "—".
        val sizeMb = (manifest.size ?: 0L).toDouble() / (1024.0 * 1024.0)
        val sizeText = if ((manifest.size ?: 0L) > 0L) "%.2f МБ".format(sizeMb) else "—"
        // Becomes an empty string when there are no notes, so the message gets no extra line.
        val notes = manifest.notes?.takeIf { it.isNotBlank() }?.let { "\nЗаметки: $it" }.orEmpty()

        val currentStatusLine = when {
            currentVerPo.isNullOrBlank() -> "На устройстве версия пока неизвестна."
            cmp < 0 -> "Доступна более новая прошивка."
            cmp == 0 -> "На устройстве уже стоит актуальная версия."
            else -> "На устройстве версия новее, чем актуальная на сервере."
        }
        val msg = "На устройстве сейчас: $current\n" +
            "Актуальная на сервере: $latestVersion ($sizeText)\n" +
            (if (!prevVersion.isNullOrBlank()) "Предыдущая для отката: $prevVersion"
             else "Предыдущая для отката: не задана.") +
            "\n\n$currentStatusLine$notes\n\n" +
            "Устройство скачает выбранную прошивку по HTTPS само " +
            "(нужен интернет на модуле: Wi\u2011Fi или GPRS)."

        // Install is hidden only when the device version is known and equal to the latest. For
        // example, "1.2" against "1.2" blocks install, while an unknown device version always
        // allows it, provided the latest version is non-blank.
        val canInstall = latestVersion.isNotBlank() && (currentVerPo.isNullOrBlank() || cmp != 0)
        // Rollback needs both the previous version and its URL, and it is hidden when the device
        // already runs that previous version.
        val canRollback = !prevVersion.isNullOrBlank() && !prevUrl.isNullOrBlank() &&
            compareFirmwareVersions(currentVerPo, prevVersion) != 0

        // Turns the dialog into a suspending call. Each button and the cancel listener receive the
        // continuation, and the caller resumes with whichever choice they report.
        return suspendCancellableCoroutine { cont ->
            val builder = AlertDialog.Builder(activity)
                .setTitle("Обновление прошивки")
                .setMessage(msg)
                .setNegativeButton("Закрыть", ChoiceCancelOnClickListener(cont))
            builder.setOnCancelListener(ChoiceCancelOnCancelListener(cont))
            // When neither action is allowed, no branch matches and the dialog offers only
            // "Закрыть".
            when {
                // Доступны и установка, и откат.
                canInstall && canRollback -> {
                    builder.setPositiveButton("Установить актуальную", ChoiceInstallOnClickListener(cont))
                    builder.setNeutralButton("Откатить к предыдущей", ChoiceRollbackOnClickListener(cont))
                }
                canInstall -> {
                    builder.setPositiveButton("Установить актуальную", ChoiceInstallOnClickListener(cont))
                }
                canRollback -> {
                    builder.setPositiveButton("Откатить к предыдущей", ChoiceRollbackOnClickListener(cont))
                }
            }
            builder.show()
        }
    }

    /** Выбор пользователя в диалоге обновления. */
    enum class FirmwareChoice {
        /** Установить актуальную версию с сервера. */
        INSTALL_CURRENT,
        /** Откатить на предыдущую версию из manifest. */
        ROLLBACK_PREVIOUS,
        /** Закрыть диалог без действий. */
        CANCEL,
    }

    /**
     * Отправляет ota_pull, ждёт подтверждения устройства и затем итог обновления
     * (FCM и сервер). force=true — прошивка ставится, даже если версия не новее текущей.
     */
    private suspend fun runOtaPullAndWait(
        device: Device,
        targetVersion: String,
        url: String,
        sha256: String?,
        size: Long?,
        force: Boolean,
        progressDialog: AlertDialog,
        tvStatus: TextView,
        progressBar: ProgressBar,
        cancelled: () -> Boolean,
        versionBefore: String?,
    ) {
        val lanHint = "Запасной путь — «Прошивка из файла» по локальной сети."
        // Used as the display value of the pre-update version. A null or blank value shows as "—".
        val before = versionBefore?.takeIf { it.isNotBlank() } ?: "—"

        withContext(Dispatchers.Main) {
            tvStatus.text = "Отправка команды на устройство…"
            progressBar.isIndeterminate = true
        }
        // Link measurement is optional. Any failure is swallowed by runCatching, and only a
        // successful result with ok set is logged.
        val linkMeasure = runCatching { host.utilityService.measureLink(device) }
        linkMeasure.onSuccess { link ->
            if (link.ok) {
                host.addLogMessage(
                    "OTA: связь RTT=${link.rttMs} мс tx=${link.txBytes} rx=${link.rxBytes}"
                )
            }
        }
        // This choice selects how LinkQualityStore estimates the ETA. A device counts as LAN when
        // it is marked as an API device or has any ip.
        val usesLan = device.isApi || device.ip.isNotBlank()
        // A null size is passed as 0 bytes to the estimate.
        val etaSec = LinkQualityStore.estimateEtaSec(size ?: 0L, usesLan)
        val startedAt = System.currentTimeMillis()
        // The absolute time at which server polling may start. For example, etaSec = 90 puts it
        // 90000 ms after startedAt.
        val etaMs = startedAt + etaSec * 1_000L
        // An absolute cut-off 45 minutes after the start. Past this point the result wait gives
        // up, whatever the ETA was.
        val hardDeadline = startedAt + OTA_WAIT_HARD_MS

        // A UUID string without dashes is 32 hex characters, and the first 16 of them become the
        // session id. The device echoes this id, and the server is polled by it.
        val session = UUID.randomUUID().toString().replace("-", "").take(16)
        val pull = CommandFactory.otaPullCommand(device, url, sha256, size, force, session, targetVersion)
        host.logSent(device.name, device.ip, pull.devMsg, pull.json)
        // Waits up to OTA_ACCEPT_TIMEOUT_MS for the device to answer. A null reply is treated as
        // no answer, and the flow stops with an error dialog.
        val pullResp = host.executeDeviceCommand(device, pull, OTA_ACCEPT_TIMEOUT_MS)
        if (pullResp == null) {
            progressDialog.dismiss()
            AlertDialog.Builder(activity)
                .setTitle("Обновление с сервера")
                .setMessage(
                    "Устройство не ответило на запрос обновления.\n\n" +
                        "Проверьте связь с устройством. $lanHint"
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        host.logReceived(device.name, device.ip, pullResp)
        // The reply is accepted only if its status is "accepted" in any letter case. A session or
        // target version, when present, must also match what was sent. For example,
        // {"status":"ACCEPTED"} with no other fields passes. A reply that is not JSON, or that has
        // a different session id, is rejected.
        val accepted = runCatching {
            val plan = JSONObject(pullResp)
            val respSession = plan.optString("session")
            val respTarget = plan.optString("target_version")
            val status = plan.optString("status")
            status.equals("accepted", true) &&
                (respSession.isBlank() || respSession == session) &&
                (respTarget.isBlank() || compareFirmwareVersions(respTarget, targetVersion) == 0)
        }.getOrDefault(false)
        if (!accepted) {
            // Prefers the reply's "error" field. If that field is blank or the reply is not JSON,
            // the whole raw reply is passed to the error guide instead.
            val err = runCatching {
                JSONObject(pullResp).optString("error").ifBlank { pullResp }
            }.getOrDefault(pullResp)
            progressDialog.dismiss()
            showOtaPullErrorDialog(err, lanHint)
            return
        }

        withContext(Dispatchers.Main) {
            // The countdown status needs this controller for its formatting and is created on the
            // main thread, because it writes to the views.
            EtaCountdownStatus(tvStatus, this@FirmwareOtaController, etaSec, before, progressBar).update()
        }
        host.addLogMessage(
            "OTA session=$session цель=$targetVersion (FCM + сервер после ETA≈${etaSec}с)"
        )

        // Итог ждём сразу двумя путями: событие устройства (FCM) и опрос сервера по сессии после
        // ETA; выход по итогу, по общему лимиту или по «Отмена».
        coroutineScope {
            // coroutineScope returns only after every child launched by the wait has finished.
            // runOtaPullAndWait, and with it the session lock held by the caller, therefore lasts
            // until the wait is over.
            OtaPullResultWait(
                etaMs, cancelled, hardDeadline, this@FirmwareOtaController, startedAt, session,
                targetVersion, tvStatus, progressDialog, before, lanHint, device, progressBar,
            ).run(this)
        }
    }

    /**
     * Server polling alone, without the device event: the countdown until the ETA, then the cloud's
     * OTA result for the session. The called path is OtaPullResultWait.
     */
    private suspend fun pollOtaUntilTerminal(
        device: Device,
        session: String,
        targetVersion: String,
        before: String,
        lanHint: String,
        startedAt: Long,
        etaMs: Long,
        hardDeadline: Long,
        cancelled: () -> Boolean,
        progressDialog: AlertDialog,
        tvStatus: TextView,
        progressBar: ProgressBar,
    ) {
        // Keeps the poll loop inside one coroutine scope, so the function returns only after the
        // loop ends and the final dialog or abort has been handled.
        coroutineScope {
            // До ETA показываем обратный отсчёт, затем опрашиваем сервер: сначала часто, потом реже.
            while (!cancelled()) {
                // The time is taken once per iteration, so the deadline check, the countdown and
                // the choice of delay all use the same moment.
                val now = System.currentTimeMillis()
                // Leaving at the hard deadline, rather than through cancellation, leads to the
                // "not completed" dialog after the loop.
                if (now >= hardDeadline) break
                val etaExpired = now >= etaMs
                withContext(Dispatchers.Main) {
                    progressBar.isIndeterminate = true
                    // Rounds the remaining time down to whole seconds and never goes below 0. For
                    // example, 125400 ms left shows as 02:05.
                    tvStatus.text = formatOtaCountdown(
                        ((etaMs - now) / 1_000L).coerceAtLeast(0L), before, etaExpired,
                    )
                }
                // The server is queried only after the ETA. Before that, the loop only refreshes
                // the countdown.
                if (etaExpired) {
                    val polled = host.pollOtaTerminalFromServer(device, session, targetVersion)
                    // A result for another device is ignored, and so is a null result. The loop
                    // simply continues.
                    if (polled != null && matchesOtaDevice(device, polled.deviceId)) {
                        // Only these two types end the wait. Any other type is treated as
                        // progress, and its phase is shown.
                        if (polled.type == "ota_done" || polled.type == "ota_failed") {
                            progressDialog.dismiss()
                            applyOtaTerminalResult(
                                type = polled.type,
                                versionBefore = before,
                                targetVersion = targetVersion,
                                versionAfter = polled.versionAfter,
                                error = polled.error,
                                alert = polled.alert,
                                lanHint = lanHint,
                            )
                            return@coroutineScope
                        }
                        withContext(Dispatchers.Main) {
                            tvStatus.text = otaPhaseLabel(polled.phase) + "\nТекущая: " + before
                        }
                    }
                }
                // Polls every 10 s for the first 120 s after startedAt, then every 60 s. A cancel
                // is noticed only at the next iteration, after the current delay has passed.
                delay(if (now - startedAt < OTA_POLL_FAST_WINDOW_MS) OTA_POLL_FAST_MS else OTA_POLL_SLOW_MS)
            }
            // The loop has two exits: the hard deadline, where the user sees a timeout, or
            // cancellation, where the device is told to abort this session.
            if (!cancelled()) {
                progressDialog.dismiss()
                AlertDialog.Builder(activity)
                    .setTitle("Обновление не завершено")
                    .setMessage(
                        "Итог обновления не получен за отведённое время. " +
                            "Проверьте модуль или повторите позже. $lanHint"
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } else {
                progressDialog.dismiss()
                sendOtaAbort(device, session)
                host.addLogMessage("OTA: отменено вручную")
            }
        }
    }

    internal suspend fun showWrittenStatus(
        tvStatus: TextView,
        progressDialog: AlertDialog,
        targetVersion: String,
        before: String,
    ) {
        withContext(Dispatchers.Main) {
            // The text is updated only while the dialog is still visible, so a late call after
            // dismissal changes nothing on screen.
            if (progressDialog.isShowing) {
                tvStatus.text =
                    "Текущая версия: $before\n" +
                        "Загрузка новой прошивки ${targetVersion} завершена. " +
                        "Ожидаем перезагрузку модуля…"
            }
        }
    }

    /**
     * Sends ota_abort for the given session and waits as long as for ota_pull. The outcome is
     * logged whether or not the device confirms.
     */
    internal suspend fun sendOtaAbort(device: Device, session: String) {
        val abortCmd = CommandFactory.otaAbortCommand(device, session)
        host.logSent(device.name, device.ip, abortCmd.devMsg, abortCmd.json)
        val abortAck = host.executeDeviceCommand(device, abortCmd, OTA_ACCEPT_TIMEOUT_MS)
        if (abortAck != null) {
            host.logReceived(device.name, device.ip, abortAck)
            host.addLogMessage("OTA: отмена подтверждена устройством")
        } else {
            host.addLogMessage("OTA: запрос отмены отправлен, подтверждение не получено")
        }
    }


    /**
     * Success is trusted only when the reported installed version matches the target. Any other
     * "ota_done" is shown as a version mismatch error. Types other than "ota_done" and
     * "ota_failed" are only logged, and no dialog appears.
     */
    internal fun applyOtaTerminalResult(
        type: String,
        versionBefore: String?,
        targetVersion: String,
        versionAfter: String?,
        error: String?,
        alert: String?,
        lanHint: String,
    ) {
        val after = versionAfter ?: "—"
        host.addLogMessage(
            "OTA итог: $type installed=$after target=$targetVersion" +
                if (error.isNullOrBlank()) "" else " error=$error"
        )
        when (type) {
            "ota_done" -> {
                val installed = versionAfter?.takeIf { it.isNotBlank() }
                // Verification requires a non-blank versionAfter equal to the target. For example,
                // target "1.4" with installed "1.3" shows "version mismatch: target=1.4
                // installed=1.3".
                val verified = installed != null &&
                    compareFirmwareVersions(installed, targetVersion) == 0
                if (verified) {
                    showOtaPullFinishedDialog(versionBefore, installed, true)
                } else {
                    showOtaPullErrorDialog(
                        "version mismatch: target=$targetVersion installed=${installed ?: "-"}",
                        lanHint,
                    )
                }
            }
            "ota_failed" -> {
                // The detail shown to the user follows a fixed precedence: the error text first,
                // then the alert if it is non-null, then a generic message.
                val detail = when {
                    !error.isNullOrBlank() -> error
                    alert != null -> alert
                    else -> "Обновление не удалось"
                }
                showOtaPullErrorDialog(detail, lanHint)
            }
        }
    }

    /** Совпадает ли устройство из события OTA с выбранным (по apiDeviceId или префиксу имени). */
    internal fun matchesOtaDevice(device: Device, eventDeviceId: String?): Boolean {
        // Without an event id there is nothing to match, so the event is never attributed to this
        // device.
        if (eventDeviceId.isNullOrBlank()) return false
        val api = device.apiDeviceId
        // Tries an exact apiDeviceId match first.
        if (!api.isNullOrBlank() && api == eventDeviceId) return true
        // Otherwise a prefix of the device name is enough. For example, a device named "Relay"
        // matches the event id "Relay-01".
        if (device.name.isNotBlank() && eventDeviceId.startsWith(device.name)) return true
        return false
    }

    internal fun formatOtaCountdown(leftSec: Long, before: String, etaExpired: Boolean): String {
        if (etaExpired) {
            return "Расчётное время истекло. Запрашиваем результат…\nТекущая: $before"
        }
        // Splits the seconds into minutes and seconds, each padded to two digits. For example,
        // leftSec = 605 gives 10:05.
        return String.format(
            "Скачивание прошивки…\nОсталось примерно %02d:%02d\nТекущая: %s",
            leftSec / 60L, leftSec % 60L, before,
        )
    }

    private fun showOtaPullFinishedDialog(versionBefore: String?, versionAfter: String?, confirmedWrite: Boolean) {
        // "Same" compares the raw strings. Equal versions before and after are reported as a
        // reinstall rather than an update.
        val same = versionBefore == versionAfter
        // The message depends on two flags. confirmedWrite chooses between "done" and "rebooted
        // without a write confirmation", and same chooses between showing one version or the
        // before/after pair.
        val msg = if(confirmedWrite && same){
            "Прошивка успешно переустановлена.\nНа устройстве запущена версия $versionAfter."
        } else if(confirmedWrite){
            "Обновление завершено.\nТекущая: $versionBefore\nНовая прошивка: $versionAfter"
        } else if (same) {
            "Устройство перезагрузилось.\nЗапущена версия $versionAfter.\nПодтверждение записи обновления не получено."
        } else {
            "Устройство перезагрузилось.\nТекущая: $versionBefore\nСейчас: $versionAfter\nПодтверждение записи обновления не получено."
        }
        host.addLogMessage(
            if (confirmedWrite) "Обновление: готово $versionBefore → $versionAfter"
            else "Обновление: ребут без last_ota ($versionBefore → $versionAfter)",
        )
        AlertDialog.Builder(activity)
            .setTitle(if (confirmedWrite) "Готово" else "Обновление")
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showOtaPullErrorDialog(rawErr: String, lanHint: String) {
        // The raw error text goes through OtaErrorGuide. Its requiresReboot flag selects the
        // dialog title, and the LAN fallback hint is always appended.
        val parsed = OtaErrorGuide.explain(rawErr)
        val title = if (parsed.requiresReboot) "Нужен ребут устройства" else "Ошибка обновления"
        val msg = parsed.toUserMessage() + "\n\n" + lanHint
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun otaPhaseLabel(phase: String, status: String = ""): String {
        // Falls back to status when phase is blank and compares in lowercase. For example, phase
        // "" with status "Armed" gives "Ожидание…".
        val p = phase.ifBlank { status }.lowercase()
        return when {
            p == "accepted" -> "Задача принята, подготовка…"
            p in listOf("connecting", "connect") -> "Подключение к серверу…"
            p in listOf("tls", "handshake") -> "Защищённое соединение…"
            p in listOf("headers", "http") -> "Ответ сервера…"
            p in listOf("downloading", "download") -> "Скачивание прошивки…"
            p in listOf("verifying", "verify") -> "Проверка файла…"
            p in listOf("applying", "apply", "reboot") -> "Установка и перезагрузка…"
            p == "done" -> "Готово"
            p == "failed" -> "Ошибка"
            // Idle and armed-type states all collapse into one waiting label. Blank or unknown
            // phases get the generic "Обновление…".
            p in listOf("idle", "push", "armed", "off", "ok") -> "Ожидание…"
            p.isBlank() -> "Обновление…"
            else -> "Обновление…"
        }
    }

    private suspend fun armOta(device: Device): Boolean {
        // Builds the arm command with the value 1800 and uses executeDeviceCommand's default
        // timeout, unlike the pull and abort commands.
        val armCommand = CommandFactory.otaArmCommand(device, 1800)
        host.logSent(device.name, device.ip, armCommand.devMsg, armCommand.json)
        val resp = host.executeDeviceCommand(device, armCommand)
        if (resp == null) {
            return false
        }
        host.logReceived(device.name, device.ip, resp)
        // A null reply counts as failure. A non-null reply is logged and then checked by
        // responseContainsOtaOk.
        return responseContainsOtaOk(resp)
    }

    private fun responseContainsOtaOk(response: String): Boolean {
        // The shared write-success check must pass first. Only then is the JSON status checked,
        // and it must be "ok" or "armed" in any letter case.
        if (!DeviceResponseParser.isWriteSuccess(response)) {
            return false
        }
        // A reply that is not valid JSON counts as not armed rather than throwing.
        return runCatching {
            val j = JSONObject(response)
            val status = j.optString("status")
            status.equals("ok", ignoreCase = true) ||
                status.equals("armed", ignoreCase = true)
        }.getOrDefault(false)
    }

    private suspend fun askRetry(message: String, requiresReboot: Boolean): Boolean {
        // Suspends until one of the listeners, given the continuation, reports the user's
        // decision. Negative, positive and back-press cancel each have their own listener.
        return suspendCancellableCoroutine { cont ->
            val builder = AlertDialog.Builder(activity)
                .setTitle(if (requiresReboot) "Нужен ребут устройства" else "Заливка не удалась")
                .setMessage(message)
                .setNegativeButton("Отмена", AskRetryNoListener(cont))
                .setOnCancelListener(AskRetryCancelListener(cont))
            // When a reboot is required, the positive button asks the user to reboot first, so
            // retrying right away is not offered.
            if (requiresReboot) {
                builder.setPositiveButton("Уже перезагрузил — повторить", AskRetryAfterRebootListener(cont))
            } else {
                builder.setPositiveButton("Повторить", AskRetryOkListener(cont))
            }
            builder.show()
        }
    }

    /**
     * Shows a non-cancellable progress dialog, then launches the attempt loop. Each attempt
     * re-arms the device, reopens the file and uploads it. The dialog is hidden while the user is
     * asked whether to retry.
     */
    fun uploadFirmware(device: Device, fileUri: Uri) {
        val progressView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_ota_progress, null)
        val tvStatus = progressView.findViewById<TextView>(R.id.tvOtaStatus)
        val progress = progressView.findViewById<ProgressBar>(R.id.pbOtaUpload)
        progress.isIndeterminate = true
        tvStatus.text = "Подготовка устройства к приёму файла…"
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle("Загрузка прошивки")
            .setView(progressView)
            .setCancelable(false)
            .create()
        progressDialog.show()

        host.hostLifecycleScope.launch {
            // Allows at most two attempts. Once the second attempt fails, the loop ends without
            // asking again.
            val maxAttempts = 2
            var attempt = 1
            var success = false
            var lastMessage = "Заливка не удалась"
            var lastRequiresReboot = false
            while (true) {
                withContext(Dispatchers.Main) {
                    // Shows the dialog again at the top of each attempt, because the retry path
                    // hides it rather than dismissing it.
                    progressDialog.show()
                    progress.isIndeterminate = true
                    tvStatus.text =
                        "Подготовка устройства к приёму файла…" +
                            if (attempt > 1) " (повтор $attempt из $maxAttempts)" else ""
                }
                // The device is re-armed on every attempt. If arming fails, the loop stops at once
                // with the arm-failure guide and no retry.
                if (!armOta(device)) {
                    progressDialog.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("Обновление прошивки")
                        .setMessage(OtaErrorGuide.explainArmFailed().toUserMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return@launch
                }

                // A new stream is opened for every attempt, so a retry sends the file from the
                // start.
                val stream = activity.contentResolver.openInputStream(fileUri)
                if (stream == null) {
                    progressDialog.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("Обновление прошивки")
                        .setMessage("Не удалось открыть выбранный файл.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return@launch
                }

                val name = fileUri.lastPathSegment ?: "firmware.bin"
                // Stays -1 when the size cannot be read, because the runCatching swallows any
                // error. The bar then stays indeterminate, and a bare "Загрузка файла…" is shown.
                var totalBytes = -1L
                runCatching {
                    activity.contentResolver.openAssetFileDescriptor(fileUri, "r")?.use { afd ->
                        totalBytes = afd.length
                    }
                }
                withContext(Dispatchers.Main) {
                    progress.isIndeterminate = totalBytes <= 0
                    if (totalBytes > 0) {
                        progress.max = 100
                        progress.progress = 0
                        tvStatus.text =
                            "Загрузка${if (attempt > 1) " (повтор $attempt)" else ""}: 0% · 0 / ${totalBytes / 1024} КБ"
                    } else {
                        tvStatus.text = "Загрузка файла…"
                    }
                }

                // The progress callback may run off the main thread, so the views are updated
                // through runOnUiThread and skipped once the dialog is gone. For example, 512000
                // of 1024000 bytes shows "50% · 500 / 1000 КБ".
                val result = firmwareOtaService.uploadFirmware(
                    device.ip,
                    stream,
                    name,
                    totalBytes,
                ) { uploaded: Long, total: Long ->
                    val pct = if (total > 0) ((uploaded * 100) / total).toInt().coerceIn(0, 100) else 0
                    activity.runOnUiThread {
                        if (!progressDialog.isShowing) return@runOnUiThread
                        progress.isIndeterminate = false
                        progress.max = 100
                        progress.progress = pct
                        tvStatus.text =
                            "$pct% · ${uploaded / 1024} / ${total / 1024} КБ"
                    }
                }

                // The service result supplies the user message, the log message, and the retry and
                // reboot flags that drive the loop below.
                result.logMessage?.let { host.addLogMessage("Обновление: $it") }
                lastMessage = result.userMessage
                if (result.success) {
                    success = true
                    break
                }
                // Updated only on failures. The final dialog uses it to decide whether to add the
                // general reboot advice.
                lastRequiresReboot = result.requiresReboot
                // Stops when attempts are used up, or when the service says a retry cannot help
                // and no reboot is needed. For example, a failure with canRetry = false and
                // requiresReboot = true still offers a retry.
                if (attempt >= maxAttempts || (!result.canRetry && !result.requiresReboot)) {
                    break
                }
                // hide keeps the dialog and its views for the next attempt, which calls show again
                // at the top of the loop.
                progressDialog.hide()
                val retryMessage =
                    if (result.requiresReboot) {
                        "${result.userMessage}\n\n" +
                            "Сначала сделайте ребут устройства, затем нажмите кнопку ниже (попытка ${attempt + 1}/$maxAttempts)."
                    } else {
                        "${result.userMessage}\n\n" +
                            "Повторить заливку того же файла? (попытка ${attempt + 1}/$maxAttempts)"
                    }
                // If the user declines or dismisses the question, the upload ends silently with no
                // final dialog.
                if (!askRetry(retryMessage, result.requiresReboot)) {
                    progressDialog.dismiss()
                    return@launch
                }
                attempt++
            }

            progressDialog.dismiss()
            // The "reboot and retry" advice is added only to failures that did not already ask for
            // a reboot. Success shows the service message unchanged.
            val finalMessage =
                if (!success && !lastRequiresReboot) {
                    "$lastMessage\n\n" +
                        "Если ошибка повторяется — сделайте ребут устройства и попробуйте снова."
                } else {
                    lastMessage
                }
            AlertDialog.Builder(activity)
                .setTitle(if (success) "Готово" else "Обновление прошивки")
                .setMessage(finalMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Timing limits for the pull and abort commands and for the server poll loop. All values are
     * in milliseconds.
     */
    companion object {
        // Ожидание ответа устройства на команды ota_pull и ota_abort.
        private const val OTA_ACCEPT_TIMEOUT_MS = 5 * 60_000L
        /**
         * The poll interval used inside the fast window.
         */
        internal const val OTA_POLL_FAST_MS = 10_000L
        /**
         * For the first 120 s after the pull starts, polling uses the fast interval.
         */
        private const val OTA_POLL_FAST_WINDOW_MS = 120_000L
        /**
         * After the fast window, polling slows to once a minute.
         */
        internal const val OTA_POLL_SLOW_MS = 60_000L
        // Общий лимит ожидания итога OTA.
        private const val OTA_WAIT_HARD_MS = 45 * 60_000L
    }
}
