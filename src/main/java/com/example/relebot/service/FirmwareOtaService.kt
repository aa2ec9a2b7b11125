/*
 * Uploads a firmware image to a device as one multipart/form-data POST and turns the device's
 * reply into an OtaUploadResult. uploadFirmware wraps the streamed file in a multipart header and
 * footer, and can wrap the connection stream to report progress. It then reads the status code and
 * body and passes them to interpretHttpResponse. Network or I/O exceptions go through
 * OtaErrorGuide.explain instead, so both paths return the same result shape with retry and reboot
 * hints.
 */
package com.example.relebot.service

import android.util.Base64
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Загрузка прошивки на устройство: POST multipart/form-data на http://IP/update.
 * Поле файла — `firmware`.
 */
class FirmwareOtaService {

    /**
     * Outcome of one upload attempt. Failure paths fill logMessage, canRetry, requiresReboot and
     * errorCode from OtaErrorGuide, while success carries only the user message.
     */
    data class OtaUploadResult(
        val success: Boolean,
        val userMessage: String,
        val logMessage: String? = null,
        val canRetry: Boolean = false,
        val requiresReboot: Boolean = false,
        val errorCode: Int? = null,
    )

    /**
     * Runs on Dispatchers.IO and closes firmwareStream itself. Progress is reported only when
     * onProgress is given and contentLengthHint is positive. Exceptions are not thrown to the
     * caller but are turned into a failed result.
     */
    suspend fun uploadFirmware(
        deviceIp: String,
        firmwareStream: InputStream,
        fileName: String,
        contentLengthHint: Long = -1L,
        onProgress: ((sent: Long, total: Long) -> Unit)? = null
    ): OtaUploadResult =
        withContext(Dispatchers.IO) {
            try {
                val url = URL("http://$deviceIp/update")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 180_000
                    val auth = Base64.encodeToString("admin:".toByteArray(), Base64.NO_WRAP)
                    setRequestProperty("Authorization", "Basic $auth")
                }

                // The timestamp makes it unlikely that the boundary text also appears inside the
                // binary firmware, which would break the multipart framing.
                val boundary = "----AndroidOTABoundary${System.currentTimeMillis()}"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                val headerPart = "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"firmware\"; filename=\"$fileName\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n"
                val footerPart = "\r\n--$boundary--\r\n"
                val headerBytes = headerPart.toByteArray(Charsets.UTF_8)
                val footerBytes = footerPart.toByteArray(Charsets.UTF_8)
                // The progress total includes the framing bytes because the wrapper below counts
                // them too. For example, a 1_000_000-byte hint with 200 bytes of framing gives
                // totalApprox 1_000_200.
                val multipartOverhead = headerBytes.size + footerBytes.size
                val totalApprox = if (contentLengthHint > 0L) contentLengthHint + multipartOverhead else -1L

                firmwareStream.use { input ->
                    conn.outputStream.use { rawOut ->
                        val out: OutputStream = if (onProgress != null && totalApprox > 0L) {
                            // Inside this object, out is FilterOutputStream's wrapped stream
                            // (rawOut), not the variable being declared. FilterOutputStream sends
                            // write(ByteArray) through the three-argument write, so header and
                            // footer bytes are counted as well.
                            object : FilterOutputStream(rawOut) {
                                private var sent = 0L
                                override fun write(b: ByteArray, off: Int, len: Int) {
                                    out.write(b, off, len)
                                    sent += len
                                    // Clamped because the hint may understate the real size, which
                                    // would otherwise report sent above total.
                                    onProgress(sent.coerceAtMost(totalApprox), totalApprox)
                                }

                                override fun write(b: Int) {
                                    out.write(b)
                                    sent += 1
                                    onProgress(sent.coerceAtMost(totalApprox), totalApprox)
                                }
                            }
                        } else {
                            rawOut
                        }
                        out.write(headerBytes)
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (input.read(buffer).also { bytesRead = it } >= 0) {
                            out.write(buffer, 0, bytesRead)
                        }
                        out.write(footerBytes)
                        out.flush()
                    }
                }

                // Reading responseCode completes the request. For error statuses errorStream is
                // non-null and holds the body; otherwise the body comes from inputStream.
                val code = conn.responseCode
                val response = if (conn.errorStream != null) {
                    conn.errorStream?.reader(Charsets.UTF_8)?.readText() ?: ""
                } else {
                    conn.inputStream?.reader(Charsets.UTF_8)?.readText() ?: ""
                }
                conn.disconnect()

                interpretHttpResponse(code, response)
            } catch (e: Exception) {
                // Only the exception text is available here, so classification depends on it; a
                // null message becomes an empty string.
                val explained = OtaErrorGuide.explain(e.message.orEmpty())
                OtaUploadResult(
                    success = false,
                    userMessage = explained.toUserMessage(),
                    logMessage = "OTA network: ${e.message}",
                    canRetry = explained.canRetryWithoutReboot,
                    requiresReboot = explained.requiresReboot,
                    errorCode = explained.errorCode
                )
            }
        }

    /**
     * Checks run in a fixed order. A non-2xx status fails first, then an error-looking body, then
     * a success marker or empty body counts as success, and anything else is an unclear failure.
     * For example, 200 with "Update Success! Rebooting..." succeeds, while 200 with "Error: bad
     * size" is rejected.
     */
    internal fun interpretHttpResponse(code: Int, response: String): OtaUploadResult {
        val trimmed = response.trim()
        val lower = trimmed.lowercase()
        // A body that mentions both "error" and "success" is treated as an error only if it
        // contains "update error".
        val looksLikeError = lower.contains("update error") ||
            (lower.contains("error") && !lower.contains("success"))
        val looksLikeSuccess = lower.contains("update success") ||
            lower.contains("rebooting")

        if (code !in 200..299) {
            // When the body is empty, the guide still gets text to classify, such as "HTTP 401".
            val explained = OtaErrorGuide.explain(trimmed.ifBlank { "HTTP $code" }, code)
            return OtaUploadResult(
                success = false,
                userMessage = explained.toUserMessage(),
                logMessage = "OTA HTTP $code: ${trimmed.take(200)}",
                canRetry = explained.canRetryWithoutReboot,
                requiresReboot = explained.requiresReboot,
                errorCode = explained.errorCode
            )
        }

        if (looksLikeError) {
            // removePrefix is case-sensitive, so only these two spellings are stripped. "Update
            // error: bad size" gives the detail "bad size", and a body that is only the prefix
            // falls back to the raw text.
            val detail = trimmed.removePrefix("Update error:").removePrefix("Update Error:").trim()
                .ifBlank { trimmed.take(200) }
            val explained = OtaErrorGuide.explain(detail, code)
            return OtaUploadResult(
                success = false,
                userMessage = explained.toUserMessage(),
                logMessage = "OTA rejected: ${detail.take(200)}",
                canRetry = explained.canRetryWithoutReboot,
                requiresReboot = explained.requiresReboot,
                errorCode = explained.errorCode
            )
        }

        // A 2xx status with an empty body is taken as accepted.
        if (looksLikeSuccess || trimmed.isBlank()) {
            return OtaUploadResult(
                success = true,
                userMessage = "Прошивка принята. Устройство перезагружается…"
            )
        }

        // A 2xx status with unrecognised text is reported as a failure, not assumed to be success.
        val explained = OtaErrorGuide.explain(trimmed, code)
        return OtaUploadResult(
            success = false,
            userMessage = explained.toUserMessage(),
            logMessage = "OTA unclear: ${trimmed.take(200)}",
            canRetry = explained.canRetryWithoutReboot,
            requiresReboot = explained.requiresReboot,
            errorCode = explained.errorCode
        )
    }
}
