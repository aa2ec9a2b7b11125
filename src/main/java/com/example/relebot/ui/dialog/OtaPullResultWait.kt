/*
 * Waits for the outcome of a server-driven firmware update by racing a device event wait against
 * polling the server once the ETA has passed, bounded by a deadline and a cancel check. A
 * background job and the polling loop share writtenUiShown: once either has shown the "written"
 * status, the loop stops overwriting the progress dialog. The wait ends on a terminal server
 * result, a completed device wait, cancellation or the deadline. Each exit cancels both helper
 * jobs and dismisses the progress dialog.
 */
package com.example.relebot.ui.dialog

import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.example.relebot.Device
import com.example.relebot.service.compareFirmwareVersions

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtaPullResultWait(
    private val etaEndAt: Long,
    private val cancelled: () -> Boolean,
    private val deadline: Long,
    private val controller: FirmwareOtaController,
    private val waitStartedAt: Long,
    private val sessionId: String,
    private val targetVersion: String,
    private val tvStatus: TextView,
    private val progressDialog: AlertDialog,
    private val before: String,
    private val lanHint: String,
    private val device: Device,
    private val progressBar: ProgressBar,
) {
    /**
     * Ticks once a second, so cancellation and the deadline are noticed within about a second plus
     * any server call in flight.
     */
    suspend fun run(scope: CoroutineScope) {
        val espWait = scope.async {
            OtaEventWait(sessionId, controller, device).await()
        }
        val writtenUiShown = AtomicBoolean(false)
        val uiJob = scope.launch {
            OtaWrittenWait(
                sessionId,
                controller,
                device,
                writtenUiShown,
                tvStatus,
                progressDialog,
                targetVersion,
                before,
            ).run()
        }
        var serverLogKey = ""
        var nextServerCheckAt = etaEndAt
        // A completed device wait leaves the loop even before the deadline and is handled first
        // below.
        while (!cancelled() && System.currentTimeMillis() < deadline && !espWait.isCompleted) {
            val now = System.currentTimeMillis()
            // For example, 4500 ms left gives 4 s, and a negative gap after the ETA is clamped to
            // 0.
            val remainingSec = ((etaEndAt - now) / 1000L).coerceAtLeast(0L)
            val etaPassed = now >= etaEndAt
            if (!writtenUiShown.get()) {
                withContext(Dispatchers.Main) {
                    ProgressDialogStatus(
                        progressDialog,
                        tvStatus,
                        controller,
                        remainingSec,
                        before,
                        etaPassed,
                        progressBar,
                    ).update()
                }
            }
            // nextServerCheckAt starts at etaEndAt, so the first poll comes on the first tick
            // after the ETA.
            if (etaPassed && now >= nextServerCheckAt) {
                val row = controller.host.fetchDeviceOtaResultBySession(waitStartedAt, sessionId)
                // A null row gives null.equals(...), which is false, so a missing row never counts
                // as ready.
                val serverReady = row?.status.equals("ready", ignoreCase = true)
                val et = row?.result?.type.orEmpty()
                val sessionOk = row?.result?.session == sessionId
                // A row with no target version is accepted; otherwise the versions must compare as
                // equal.
                val targetOk = row?.result?.target_version.isNullOrBlank() ||
                    compareFirmwareVersions(row?.result?.target_version, targetVersion) == 0
                // The log line changes only when status or type changes, so repeated polls do not
                // flood the log; a null row yields "—/".
                val logKey = "${row?.status ?: "—"}/$et"
                if (logKey != serverLogKey) {
                    controller.host.addLogMessage(
                        "OTA сервер: $logKey installed=${row?.result?.installed_version ?: "—"}",
                    )
                    serverLogKey = logKey
                }
                // "ota_written" does not require ready status and does not end the wait; it only
                // switches the UI.
                if (sessionOk && targetOk && et == "ota_written") {
                    writtenUiShown.set(true)
                    controller.showWrittenStatus(tvStatus, progressDialog, targetVersion, before)
                } else if (serverReady && sessionOk && targetOk && (et == "ota_done" || et == "ota_failed")) {
                    espWait.cancel()
                    uiJob.cancel()
                    progressDialog.dismiss()
                    controller.applyOtaTerminalResult(
                        et,
                        before,
                        targetVersion,
                        row?.result?.installed_version,
                        row?.result?.error,
                        row?.result?.alert,
                        lanHint,
                    )
                    return
                }
                // Poll the server often right after the ETA, then back off.
                val overdue = now - etaEndAt
                // For example, 30 s past the ETA uses the fast interval, and 3 min past uses the
                // slow one.
                nextServerCheckAt = now + if (overdue < 120_000L) {
                    FirmwareOtaController.OTA_POLL_FAST_MS
                } else {
                    FirmwareOtaController.OTA_POLL_SLOW_MS
                }
            }
            delay(1000L)
        }
        // The device result wins even if the deadline also passed on the same tick.
        if (espWait.isCompleted) {
            uiJob.cancel()
            val espResult = espWait.await()
            progressDialog.dismiss()
            controller.applyOtaTerminalResult(
                espResult.type,
                before,
                targetVersion,
                espResult.installedVersion,
                espResult.error,
                espResult.alert,
                lanHint,
            )
            return
        }
        espWait.cancel()
        uiJob.cancel()
        // The abort is sent only on user cancellation; a plain timeout instead shows the dialog
        // below.
        if (cancelled()) {
            controller.sendOtaAbort(device, sessionId)
        }
        progressDialog.dismiss()
        if (!cancelled()) {
            AlertDialog.Builder(controller.activity)
                .setTitle("Обновление с сервера")
                .setMessage(
                    "Время ожидания истекло, запуск целевой версии не подтверждён.\n" +
                        "Ожидалась: $targetVersion\n\n" +
                        "Обновите список устройств и проверьте версию.\n\n$lanHint"
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
