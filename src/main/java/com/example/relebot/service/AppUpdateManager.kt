/*
 * Checks a release endpoint for a newer app version than the fixed 1.0.68, offers an update
 * dialog, downloads the APK through DownloadManager and hands it to the system installer. A single
 * busy flag keeps a version check and a download from running at the same time. SharedPreferences
 * hold three kinds of state: a pending release stored by storePendingUpdate for a later prompt,
 * the last prompted version and time that throttle automatic prompts, and a downloaded APK path
 * waiting for install permission. The path runs check, then showUpdateDialog, then
 * downloadAndInstall, then downloadApk, then requestInstall, then launchInstaller, with
 * resumePendingInstall finishing an install once permission is granted.
 */
package com.example.relebot.service

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.relebot.api.ApiClient
import com.example.relebot.api.AppReleaseInfo
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateManager(
    private val activity: AppCompatActivity,
    private val log: (String) -> Unit,
) {
    /**
     * Shared by checkAndPrompt and downloadAndInstall; whichever claims it first with
     * compareAndSet makes the other back off until it is reset.
     */
    private val busy = AtomicBoolean(false)

    /**
     * An unreachable server becomes an error result, not an exception, because checkLatest already
     * collapses every failure to null.
     */
    suspend fun check(): CheckResult {
        val latest = checkLatest()
        return if (latest == null) {
            CheckResult("1.0.68", null, false, "Сервер обновлений недоступен")
        } else {
            val available = latest.version.isNotBlank() && compareVersions(latest.version, "1.0.68") > 0
            CheckResult("1.0.68", latest, available)
        }
    }

    /**
     * Shows a release stored by storePendingUpdate. A stale one, for example 1.0.60, is deleted. A
     * newer one that is still throttled stays stored and is tried again on the next call.
     */
    fun maybePromptPendingUpdate() {
        val pending = readPendingUpdate(activity) ?: return
        if (compareVersions(pending.version, "1.0.68") <= 0) {
            clearPendingUpdate(activity)
            return
        }
        if (shouldAutoPrompt(pending.version)) {
            rememberPrompted(pending.version)
            clearPendingUpdate(activity)
            showUpdateDialog(pending)
        }
    }

    /**
     * A caller that loses the race gets an immediate "already running" result and no dialog. The
     * launch counter only increases for automatic checks.
     */
    fun checkAndPrompt(manual: Boolean, countAsLaunch: Boolean = false, onResult: ((CheckResult) -> Unit)? = null) {
        if (!busy.compareAndSet(false, true)) {
            onResult?.invoke(CheckResult("1.0.68", null, false, "Проверка уже выполняется"))
            return
        }
        if (countAsLaunch && !manual) {
            incrementLaunchCount()
        }
        activity.lifecycleScope.launch {
            val result = check()
            // The flag is reset before onResult, so the callback itself may start another check.
            busy.set(false)
            onResult?.invoke(result)
            // Branch order matters. Errors only surface on manual checks, an available update is
            // checked before "up to date", and an automatic check with nothing to show ends
            // silently.
            when {
                result.error != null && manual -> AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("Не удалось проверить обновление: ${result.error}")
                    .setPositiveButton("", null)
                    .show()
                result.updateAvailable && result.latest != null -> {
                    // Manual checks always prompt. Automatic ones respect the 12-hour per-version
                    // throttle in shouldAutoPrompt.
                    if (manual || shouldAutoPrompt(result.latest.version)) {
                        rememberPrompted(result.latest.version)
                        showUpdateDialog(result.latest)
                    }
                }
                manual -> AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("Установлена актуальная версия ${result.currentVersion}.")
                    .setPositiveButton("", null)
                    .show()
            }
        }
    }

    /**
     * Completes an install deferred by requestInstall. A vanished file drops the saved path.
     * Missing permission keeps the path, so a later call can retry.
     */
    fun resumePendingInstall() {
        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        val pendingPath = prefs.getString(KEY_PENDING_APK, null) ?: return
        val apk = File(pendingPath)
        if (!apk.isFile) {
            prefs.edit().remove(KEY_PENDING_APK).apply()
            return
        }
        if (canInstallPackages()) {
            prefs.edit().remove(KEY_PENDING_APK).apply()
            launchInstaller(apk)
        }
    }

    private fun showUpdateDialog(release: AppReleaseInfo) {
        // Blank or null notes add nothing. Otherwise two newlines separate them from the version
        // line.
        val notes = release.notes?.takeIf { it.isNotBlank() }?.let { "\n\n$it" }.orEmpty()
        AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage("Текущая версия: 1.0.68\nНовая версия: ${release.version}$notes\n\nAPK будет загружен, затем Android попросит подтвердить установку.")
            .setPositiveButton("Скачать и установить") { _, _ -> downloadAndInstall(release) }
            .setNegativeButton("", null)
            .show()
    }

    private fun downloadAndInstall(release: AppReleaseInfo) {
        val url = release.download_url?.takeIf { it.startsWith("https://") }
            ?: "https://updates.example/api/public/app/download"
        activity.lifecycleScope.launch {
            // Taken inside the coroutine, so if a check is still running the download request is
            // silently dropped.
            if (!busy.compareAndSet(false, true)) {
                return@launch
            }
            // Any exception from download or install surfaces as a dialog. The finally block frees
            // the flag on success and failure alike.
            try {
                Toast.makeText(activity, "Загрузка обновления…", Toast.LENGTH_SHORT).show()
                val apk = downloadApk(url, release.version)
                log("APK ${release.version} загружен: ${apk.length()}")
                requestInstall(apk)
            } catch (error: Exception) {
                log("Ошибка обновления приложения: ${error.message}")
                AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage("Не удалось загрузить APK: ${error.localizedMessage}")
                    .setPositiveButton("", null)
                    .show()
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * Runs on the IO dispatcher because the loop below blocks on cursor queries and polls until
     * the download finishes.
     */
    private suspend fun downloadApk(url: String, version: String): File = withContext(Dispatchers.IO) {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: error("Каталог загрузок недоступен")
        val output = File(dir, "DomKakRobot_${version.safeVersion()}.apk")
        // An old file with the same name is removed first, so the DownloadManager writes to the
        // exact path that is checked afterwards.
        if (output.exists() && !output.delete()) {
            error("Не удалось заменить старый APK")
        }
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("DomKakRobot $version")
            .setDescription("")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, output.name)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(request)
        // Poll the download status until it succeeds or fails.
        while (true) {
            // A missing row means the download was removed. STATUS_FAILED throws with the numeric
            // reason. Pending, running and paused all yield false and keep polling every 500 ms.
            val done = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (!cursor.moveToFirst()) {
                    error("Загрузка потеряна")
                }
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> true
                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        error("DownloadManager: $reason")
                    }
                    else -> false
                }
            }
            if (done) {
                break
            }
            delay(500)
        }
        // Success status alone is not trusted: a missing or zero-length file still fails.
        if (!output.isFile || output.length() == 0L) {
            error("Скачан пустой APK")
        }
        output
    }

    private fun requestInstall(apk: File) {
        // The path is saved before opening the system settings screen, so resumePendingInstall can
        // find the APK after the user returns.
        if (!canInstallPackages()) {
            activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_APK, apk.absolutePath)
                .apply()
            AlertDialog.Builder(activity)
                .setTitle("Разрешение на установку")
                .setMessage("Разрешите DomKakRobot устанавливать обновления. После возврата установка продолжится автоматически.")
                .setPositiveButton("Открыть настройки") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                }
                .setNegativeButton("", null)
                .show()
            return
        }
        launchInstaller(apk)
    }

    private fun launchInstaller(apk: File) {
        // The authority must match a FileProvider declared for this package. Otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The installer reads the APK through the content URI, which needs this temporary read
            // grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }

    /**
     * Before Android 8.0 there is no per-app install permission to request, so this is always true
     * there.
     */
    private fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun incrementLaunchCount() {
        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply()
    }

    /**
     * A version never prompted before, or different from the last one, prompts at once. The same
     * version prompts again only after 12 hours, which is 43,200,000 ms.
     */
    private fun shouldAutoPrompt(version: String): Boolean {
        val prefs = activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
        val lastVersion = prefs.getString(KEY_LAST_PROMPTED, null)
        if (lastVersion != version) {
            return true
        }
        val lastAt = prefs.getLong(KEY_LAST_PROMPTED_AT, 0L)
        // With no stored time, lastAt is 0 and the difference is huge, so it passes.
        return System.currentTimeMillis() - lastAt >= AUTO_PROMPT_INTERVAL_MS
    }

    /**
     * Both keys are written in one edit, so the version and its time stay paired.
     */
    private fun rememberPrompted(version: String) {
        activity.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_PROMPTED, version)
            .putLong(KEY_LAST_PROMPTED_AT, System.currentTimeMillis())
            .apply()
    }

    private fun String.safeVersion(): String = replace(Regex(""), "_")

    /**
     * The error field is non-null only when the server was unreachable or a check was already
     * running. In both cases latest is null and updateAvailable is false.
     */
    data class CheckResult(
        val currentVersion: String,
        val latest: AppReleaseInfo?,
        val updateAvailable: Boolean,
        val error: String? = null,
    )

    companion object {
        private const val PREFS = "app_update"
        private const val KEY_LAST_PROMPTED = "last_prompted_version"
        private const val KEY_LAST_PROMPTED_AT = "last_prompted_at_ms"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_PENDING_APK = "pending_apk"
        private const val KEY_PENDING_VERSION = "pending_version"
        private const val KEY_PENDING_NOTES = "pending_notes"
        private const val KEY_PENDING_URL = "pending_url"
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val AUTO_PROMPT_INTERVAL_MS = 12L * 60L * 60L * 1000L
        const val UPDATE_CHECK_WORK_NAME = "domkakrobot_app_update_check"

        // Returns null on a transport exception, a non-2xx response, or a missing body, so callers
        // cannot tell these cases apart.
        suspend fun checkLatest(): AppReleaseInfo? = withContext(Dispatchers.IO) {
            try {
                val response = ApiClient.service.getAppReleases()
                if (response.isSuccessful) response.body()?.current else null
            } catch (_: Exception) {
                null
            }
        }

        // Null notes and URL are stored as empty strings. The readers treat these as absent: blank
        // notes are hidden, and an empty URL fails the https check.
        fun storePendingUpdate(context: Context, info: AppReleaseInfo) {
            context.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_VERSION, info.version)
                .putString(KEY_PENDING_NOTES, info.notes.orEmpty())
                .putString(KEY_PENDING_URL, info.download_url.orEmpty())
                .apply()
        }

        fun readPendingUpdate(context: Context): AppReleaseInfo? {
            val prefs = context.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
            // Without a non-blank version there is nothing pending, whatever notes or URL remain.
            val version = prefs.getString(KEY_PENDING_VERSION, null)?.takeIf { it.isNotBlank() } ?: return null
            return AppReleaseInfo(
                version = version,
                notes = prefs.getString(KEY_PENDING_NOTES, null),
                download_url = prefs.getString(KEY_PENDING_URL, null),
            )
        }

        // Removes only the pending release. The prompt throttle and the pending APK path are kept.
        fun clearPendingUpdate(context: Context) {
            context.getSharedPreferences(PREFS, AppCompatActivity.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING_VERSION)
                .remove(KEY_PENDING_NOTES)
                .remove(KEY_PENDING_URL)
                .apply()
        }

        // Compares dot-separated numbers one by one. A missing or non-numeric part counts as 0.
        // Example: "1.0.70" vs "1.0.68" gives 70 > 68, so the result is positive. "1.1" vs "1.1.0"
        // gives 0, and "1.0.68-beta" compares like "1.0.0".
        internal fun compareVersions(left: String, right: String): Int {
            val leftParts = left.split('.')
            val rightParts = right.split('.')
            for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
                val leftPart = leftParts.getOrNull(index)?.toIntOrNull() ?: 0
                val rightPart = rightParts.getOrNull(index)?.toIntOrNull() ?: 0
                if (leftPart != rightPart) return leftPart.compareTo(rightPart)
            }
            return 0
        }
    }
}
