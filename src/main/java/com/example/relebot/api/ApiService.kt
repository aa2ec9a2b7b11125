/*
 * Declares the Retrofit HTTP calls for accounts, devices, sharing, commands, push history, OTA
 * results, AI alarms and releases. All of them are suspend functions whose paths are relative to
 * the base URL of the Retrofit instance that builds the service. Calls that need a user take the
 * token on each call in the Authorization header; the AI alarm, release and firmware calls send
 * none. Methods returning a plain body type throw on an HTTP error status. Those returning
 * Response let the caller read the status code instead. Null @Query values are left out of the
 * URL.
 */
package com.example.relebot.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Returns Response, so a failed login is seen through its HTTP code rather than as an
     * exception.
     */
    @POST("login")
    suspend fun loginRaw(@Body request: LoginRequest): Response<AuthResponse>

    /**
     * Register returns the body directly, so a non-2xx status throws HttpException.
     */
    @POST("register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @POST("change-password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body request: ChangePasswordRequest
    ): AuthResponse

    /**
     * Returns DevicesResponse, whose devices list ApiCommandRepository merges into the local
     * device list.
     */
    @GET("device")
    suspend fun getDevices(@Header("Authorization") token: String): DevicesResponse

    @POST("device/register")
    suspend fun registerDevice(
        @Header("Authorization") token: String,
        @Body request: DeviceRegisterRequest
    ): DeviceRegisterResponse

    @GET("device/shares")
    suspend fun getShares(@Header("Authorization") token: String): SharesResponse

    @POST("device/share")
    suspend fun grantShare(
        @Header("Authorization") token: String,
        @Body body: ShareRequest
    ): ShareResponse

    /**
     * The username is inserted as a path segment, and Retrofit URL-encodes it.
     */
    @DELETE("device/share/{username}")
    suspend fun revokeShare(
        @Header("Authorization") token: String,
        @Path("username") username: String
    ): ShareRevokeResponse

    /**
     * The companion helper in ApiCommandRepository calls this directly on Dispatchers.IO.
     */
    @POST("device/command")
    suspend fun sendCommand(
        @Header("Authorization") token: String,
        @Body request: CommandRequest
    ): CommandResponse

    /**
     * Takes the numeric command id that a sent command returned. Status polling reads the status,
     * response and is_timeout fields of the result.
     */
    @GET("device/command/{id}/status")
    suspend fun getCommandStatus(
        @Header("Authorization") token: String,
        @Path("id") commandId: Long
    ): CommandStatusResponse

    /**
     * Cancel uses CommandResponse as its reply type.
     */
    @DELETE("device/command/{id}")
    suspend fun cancelCommand(
        @Header("Authorization") token: String,
        @Path("id") commandId: Long
    ): CommandResponse

    /**
     * limit defaults to 20 when the caller leaves it out.
     */
    @GET("device/{deviceId}/commands")
    suspend fun getDeviceCommands(
        @Header("Authorization") token: String,
        @Path("deviceId") deviceId: String,
        @Query("limit") limit: Int = 20
    ): DeviceCommandsResponse

    // ===== MAX linking / status =====
    @POST("max/link-offer")
    suspend fun createMaxLinkOffer(
        @Header("Authorization") token: String
    ): MaxLinkStatusResponse

    /**
     * Both MAX calls reply with MaxLinkStatusResponse. Creating an offer posts with no body, while
     * this call only reads the status.
     */
    @GET("max/link-status")
    suspend fun getMaxLinkStatus(
        @Header("Authorization") token: String
    ): MaxLinkStatusResponse

    // ===== FCM: отправка токена =====
    @POST("fcm-token")
    suspend fun sendFcmToken(
        @Header("Authorization") token: String,
        @Body request: FcmTokenRequest
    ): CommandResponse

    // ===== AI alarms =====
    /** Ожидающий AI-алерт. */
    @GET("ai/alarms/pending")
    suspend fun getPendingAiAlarm(): AiAlarmPendingResponse

    /** Ack AI-алерта. */
    @POST("ai/alarms/{alarmId}/ack")
    suspend fun ackAiAlarm(@Path("alarmId") alarmId: Long): AiAlarmAckResponse

    /** Публичный список релизов. */
    @GET("public/app/list")
    suspend fun getAppReleases(): Response<AppReleaseListResponse>

    /**
     * Последний релиз прошивки для указанного канала.
     */
    @GET("firmware/latest")
    suspend fun getFirmwareLatest(
        @Query("channel") channel: String = "stable",
    ): Response<FirmwareLatestResponse>

    // ===== Мягкое удаление аккаунта =====
    @DELETE("user/soft")
    suspend fun softDeleteUser(
        @Header("Authorization") token: String
    ): SoftDeleteUserResponse

    /**
     * Counterpart of user/soft above, while user/hard below removes the account instead.
     */
    @POST("user/restore")
    suspend fun restoreUser(
        @Header("Authorization") token: String
    ): RestoreUserResponse

    // ===== Мягкое/жёсткое удаление устройства =====
    @DELETE("device/{deviceId}/soft")
    suspend fun softDeleteDevice(
        @Header("Authorization") token: String,
        @Path("deviceId") deviceId: String
    ): DeleteDeviceResponse

    /**
     * Counterpart of device/{deviceId}/soft. DELETE device/{deviceId} below is the removal without
     * the soft path.
     */
    @POST("device/{deviceId}/restore")
    suspend fun restoreDevice(
        @Header("Authorization") token: String,
        @Path("deviceId") deviceId: String
    ): RestoreDeviceResponse

    @DELETE("device/{deviceId}")
    suspend fun deleteDevice(
        @Header("Authorization") token: String,
        @Path("deviceId") deviceId: String
    ): DeleteDeviceResponse

    /**
     * Hard account deletion returns DeleteUserResponse, unlike the soft deletion.
     */
    @DELETE("user/hard")
    suspend fun hardDeleteUser(
        @Header("Authorization") token: String
    ): DeleteUserResponse

    // ===== Rename user account =====
    @PUT("user/rename")
    suspend fun renameUser(
        @Header("Authorization") token: String,
        @Body request: RenameUserRequest
    ): RenameUserResponse

    // ===== Rename device =====
    @PUT("device/{deviceId}/rename")
    suspend fun renameDevice(
        @Header("Authorization") token: String,
        @Path("deviceId") deviceId: String,
        @Body request: RenameDeviceRequest
    ): RenameDeviceResponse

    // ===== Push history =====
    @GET("user/push-history")
    suspend fun getPushHistory(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): PushHistoryResponse

    /**
     * Push deletion takes an Int id, while command ids are Long. Both push deletes return
     * Response, so the caller checks the status code.
     */
    @DELETE("user/push-history/{id}")
    suspend fun deletePush(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<PushDeleteResponse>

    /**
     * Clears the whole push history with one DELETE on the collection path.
     */
    @DELETE("user/push-history")
    suspend fun clearPushHistory(
        @Header("Authorization") token: String
    ): Response<PushDeleteResponse>

    /**
     * Результат OTA устройства. Опционально передаём `since` и `session`.
     */
    @GET("device/{deviceId}/ota/result")
    suspend fun getDeviceOtaResult(
        @Header("Authorization") token: String,
        @Path("deviceId") deviceId: String,
        @Query("since") since: String? = null,
        @Query("session") session: String? = null
    ): DeviceOtaResultResponse

    /** Результат OTA по сессии; опционально передаём `since` и `session`. */
    @GET("device/ota/result-by-session")
    suspend fun getOtaResultBySession(
        @Header("Authorization") token: String,
        @Query("since") since: String? = null,
        @Query("session") session: String? = null,
    ): DeviceOtaResultResponse
}
