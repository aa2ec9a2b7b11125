/*
 * Checks whether the app's HTTPS API and the MQTT broker can be reached, and reports each as a
 * ProbeResult with an ok flag and a short text detail. checkAll runs both probes at the same time
 * on the IO dispatcher and waits for both. The API probe depends on login state: with a bearer
 * token it makes an authorized device-list call; without one it only checks that the server
 * answers an HTTPS request. Exceptions caught inside each probe become a failed result, with the
 * message shortened by shortError.
 */
package com.example.relebot.network

import com.example.relebot.api.ApiClient
import com.example.relebot.api.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object ConnectionProbe {

    data class ProbeResult(val ok: Boolean, val detail: String)

    data class ConnectionCheckResult(
        val app: ProbeResult,
        val automodule: ProbeResult
    )

    /**
     * The HTTPS timeout is applied to both connect and read, so a slow server can take up to about
     * 16 seconds in total.
     */
    private const val HTTPS_TIMEOUT_MS = 8000
    private const val TCP_TIMEOUT_MS = 6000

    /**
     * Both async children share one coroutineScope, so a failure in either one cancels the other.
     */
    suspend fun checkAll(): ConnectionCheckResult = withContext(Dispatchers.IO) {
        coroutineScope {
            val appDeferred = async { checkAppApi() }
            val autoDeferred = async { checkMqttBroker() }
            ConnectionCheckResult(
                app = appDeferred.await(),
                automodule = autoDeferred.await()
            )
        }
    }

    /**
     * Приложение: с токеном — авторизованный запрос списка устройств;
     * без токена — доступность сервера (HTTP-ответ с кодом ниже 500).
     */
    suspend fun checkAppApi(): ProbeResult {
        return if (TokenManager.isLoggedIn()) {
            checkAppApiAuthorized()
        } else {
            checkAppApiReachable()
        }
    }

    private suspend fun checkAppApiAuthorized(): ProbeResult {
        // A missing token gives a failed result without making any network call.
        val token = TokenManager.getBearerToken() ?: return ProbeResult(false, "нет токена")
        return try {
            val resp = ApiClient.service.getDevices(token)
            // A non-null error wins even when devices is also present, and a response with neither
            // field counts as a failure.
            when {
                resp.error != null -> ProbeResult(false, resp.error)
                resp.devices != null -> ProbeResult(true, "доступен")
                else -> ProbeResult(false, "нет ответа")
            }
        } catch (e: Exception) {
            ProbeResult(false, shortError(e))
        }
    }

    private fun checkAppApiReachable(): ProbeResult {
        var connection: HttpsURLConnection? = null
        return try {
            connection = (URL(ServerEndpoints.API_BASE_URL).openConnection() as HttpsURLConnection).apply {
                connectTimeout = HTTPS_TIMEOUT_MS
                readTimeout = HTTPS_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            val code = connection.responseCode
            // 401/403/404 на корне API — сервер жив, URL из приложения отвечает
            if (code in 200..499) {
                ProbeResult(true, "доступен")
            } else {
                // Codes outside 200..499 land here; for example, 503 gives the detail "HTTP 503".
                ProbeResult(false, "HTTP $code")
            }
        } catch (e: Exception) {
            ProbeResult(false, shortError(e))
        } finally {
            // This runs on both success and failure, and connection is still null if the URL or
            // openConnection threw.
            connection?.disconnect()
        }
    }

    /** Автомодуль: TCP до ServerEndpoints.MQTT_* */
    fun checkMqttBroker(): ProbeResult {
        return try {
            // use closes the socket right after connect, so only the TCP handshake is tested and
            // no MQTT exchange takes place.
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(ServerEndpoints.MQTT_HOST, ServerEndpoints.MQTT_PORT),
                    TCP_TIMEOUT_MS
                )
            }
            ProbeResult(true, "доступен")
        } catch (e: Exception) {
            ProbeResult(false, shortError(e))
        }
    }

    private fun shortError(e: Exception): String {
        val msg = e.message?.trim() ?: ""
        if (msg.isEmpty()) return e.javaClass.simpleName
        // A 60-character message is cut to 45 characters plus an ellipsis, which gives 46.
        // Messages up to 48 characters stay whole, and a null or blank message falls back to the
        // exception's simple class name.
        return if (msg.length > 48) msg.take(45) + "…" else msg
    }
}
