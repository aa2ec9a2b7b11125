/*
 * Runs the account's server calls on the IO dispatcher and turns every failure into a null or
 * false result instead of throwing. Device and push-history reads go through ApiCommandRepository.
 * Push deletes, FCM registration and the account and device calls go straight to ApiClient.service
 * with a bearer token read from bearerTokenProvider on each call. When the provider returns null,
 * those calls are skipped. Errors go to the logger in most paths, but both push-history fetches
 * swallow them silently. mergeApiDevices is the one synchronous method and works on a list the
 * caller owns.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.api.ApiClient
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.api.ApiDevice
import com.example.relebot.api.AuthResponse
import com.example.relebot.api.ChangePasswordRequest
import com.example.relebot.api.DeleteDeviceResponse
import com.example.relebot.api.DeleteUserResponse
import com.example.relebot.api.FcmTokenRequest
import com.example.relebot.api.PushNotification
import com.example.relebot.api.RenameUserRequest
import com.example.relebot.api.RenameUserResponse
import com.example.relebot.api.SoftDeleteUserResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Account-level HTTP backed by the API: device list, push history,
 * password, rename, delete user/device, FCM token registration.
 */
class ApiAccountService(
    private val apiCommandRepository: ApiCommandRepository,
    private val logger: CommandLogger,
    private val bearerTokenProvider: () -> String?
) {

    /** Fetches the list of API-backed devices. Returns `null` on failure. */
    suspend fun fetchApiDevices(): List<ApiDevice>? = withContext(Dispatchers.IO) {
        try {
            apiCommandRepository.fetchApiDevicesFromServer()
        } catch (e: Exception) {
            logger.log("API ошибка: ${e.localizedMessage}")
            null
        }
    }

    /** Page of push history as a flat list. Returns `null` on failure. */
    suspend fun fetchPushHistory(limit: Int = 20, offset: Int = 0): List<PushNotification>? {
        return withContext(Dispatchers.IO) {
            try {
                // The repository may return a null page, and ?.items then yields null. A caller
                // cannot tell that case apart from a caught exception.
                apiCommandRepository.fetchPushHistoryFromServer(limit, offset)?.items
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Page of push history with paging metadata. Returns `null` on failure. */
    suspend fun fetchPushHistoryPage(limit: Int = 20, offset: Int = 0): ApiCommandRepository.PushHistoryPage? {
        return withContext(Dispatchers.IO) {
            try {
                apiCommandRepository.fetchPushHistoryFromServer(limit, offset)
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Removes one push. Returns `true` on success. */
    suspend fun deletePush(id: Int): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // A missing token makes the lambda return false before any request is sent, and
                // nothing is logged.
                val token = bearerTokenProvider() ?: return@withContext false
                val response = ApiClient.service.deletePush(token, id)
                // With Retrofit, isSuccessful means a 2xx status. For example, 204 gives true and
                // 404 gives false.
                val ok = response.isSuccessful
                // On success the parsed body's toString is logged. On failure the raw error body
                // is read and cut to its first 200 characters, so the log line stays short.
                val body = if (ok) response.body()?.toString() else response.errorBody()?.string()?.take(200)
                logger.log("Push DELETE id=$id HTTP ${response.code()} ok=$ok body=${body ?: ""}")
                ok
            } catch (e: Exception) {
                logger.log("Push DELETE id=$id: ${e.localizedMessage}")
                false
            }
        }
    }

    /** Clears the whole push history on the server. */
    suspend fun clearPushHistory(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // This uses the same token guard as deletePush: no token means false and no
                // request.
                val token = bearerTokenProvider() ?: return@withContext false
                val response = ApiClient.service.clearPushHistory(token)
                val ok = response.isSuccessful
                // This builds the log body the same way as in deletePush, with the error text
                // capped at 200 characters.
                val body = if (ok) response.body()?.toString() else response.errorBody()?.string()?.take(200)
                logger.log("Push CLEAR HTTP ${response.code()} ok=$ok body=${body ?: ""}")
                ok
            } catch (e: Exception) {
                logger.log("Push CLEAR: ${e.localizedMessage}")
                false
            }
        }
    }

    /**
     * Runs on the caller's thread, not on IO. The caller's mutable list is passed through
     * unchanged, so any edits the repository makes land in that list. The repository's Int result
     * is returned as is.
     */
    fun mergeApiDevices(existingItems: MutableList<Device>, apiDevices: List<ApiDevice>): Int {
        return apiCommandRepository.mergeApiDevicesInto(existingItems, apiDevices)
    }

    /** Sends the FCM token to the server. Returns `true` on success. */
    suspend fun registerFcmToken(fcmToken: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val token = bearerTokenProvider() ?: return@withContext false
                // The call's return value is never inspected. True is reported whenever the call
                // returns without throwing.
                ApiClient.service.sendFcmToken(
                    token,
                    FcmTokenRequest(fcm_token = fcmToken)
                )
                logger.log("FCM: токен зарегистрирован")
                true
            } catch (e: Exception) {
                // Only a thrown exception or a missing token leads to false.
                logger.log("FCM: ошибка регистрации — ${e.localizedMessage}")
                false
            }
        }
    }

    // ======================== Small auth'd-call helper ========================

    /** Runs an authorized HTTP call, returning `null` without a token or on any error. */
    private suspend inline fun <T> apiCall(crossinline block: suspend (bearerToken: String) -> T): T? {
        // The function is inline with a crossinline block because the block is invoked inside the
        // withContext lambda. There a non-local return from the caller's lambda is not allowed.
        return withContext(Dispatchers.IO) {
            try {
                // A missing token gives null, which matches the result of a failed call. Callers
                // such as renameUser or deleteDevice therefore cannot tell the two cases apart.
                val token = bearerTokenProvider() ?: return@withContext null
                block(token)
            } catch (e: Exception) {
                // Every wrapped account and device call logs under this same prefix, so the log
                // does not name which operation failed.
                logger.log("API ошибка: ${e.localizedMessage}")
                null
            }
        }
    }

    // ======================== Account management ========================

    /** Renames the user. */
    suspend fun renameUser(newName: String): RenameUserResponse? = apiCall { token ->
        ApiClient.service.renameUser(token, RenameUserRequest(new_username = newName))
    }

    /** Changes the password. */
    suspend fun changePassword(oldPassword: String, newPassword: String): AuthResponse? = apiCall { token ->
        ApiClient.service.changePassword(token, ChangePasswordRequest(old_password = oldPassword, new_password = newPassword))
    }

    /** Soft-deletes the user. */
    suspend fun softDeleteUser(): SoftDeleteUserResponse? = apiCall { token ->
        ApiClient.service.softDeleteUser(token)
    }

    /** Permanently deletes the user. */
    suspend fun hardDeleteUser(): DeleteUserResponse? = apiCall { token ->
        ApiClient.service.hardDeleteUser(token)
    }

    // ======================== Device management ========================

    /** Removes a device. */
    suspend fun deleteDevice(deviceId: String): DeleteDeviceResponse? = apiCall { token ->
        ApiClient.service.deleteDevice(token, deviceId)
    }

}
