package com.example.relebot.api

/**
 * Вызовы брокера команд. Каждый выполняет свой класс-запрос (SendCommandViaApi и др.);
 * они обращаются к ApiClient.service, то есть к тому же сервису, что выдаёт ApiGateway.
 */
@Suppress("UNUSED_PARAMETER")
internal object BrokerClient {
    suspend fun sendCommand(
        api: ApiService,
        bearer: String,
        deviceId: String,
        command: Map<String, Any>
    ): CommandResponse = SendCommandViaApi(bearer, deviceId, command)()

    /** Одна отправка: без опроса статуса и без pull, то есть та же, что [sendCommand]. */
    suspend fun sendCommandNoPollingNoPull(
        api: ApiService,
        bearer: String,
        deviceId: String,
        command: Map<String, Any>
    ): CommandResponse = sendCommand(api, bearer, deviceId, command)

    suspend fun fetchCommandStatus(api: ApiService, bearer: String, commandId: Long): CommandStatusResponse =
        PollCommandStatus(bearer, commandId)()

    suspend fun cancelCommand(api: ApiService, bearer: String, commandId: Long): CommandResponse =
        CancelCommandOnServer(bearer, commandId)()

    suspend fun fetchDevices(api: ApiService, bearer: String): DevicesResponse =
        FetchApiDevices(bearer)()

    suspend fun fetchDeviceOtaResult(
        api: ApiService,
        bearer: String,
        deviceId: String,
        sinceEpochMs: Long,
        session: String?
    ): DeviceOtaResultResponse = FetchDeviceOtaResult(bearer, deviceId, sinceEpochMs, session)()

    suspend fun fetchDeviceOtaResultBySession(
        api: ApiService,
        bearer: String,
        sinceEpochMs: Long,
        session: String?
    ): DeviceOtaResultResponse = FetchDeviceOtaResultBySession(bearer, sinceEpochMs, session)()

    suspend fun fetchPushHistory(api: ApiService, bearer: String, limit: Int, offset: Int): PushHistoryResponse =
        FetchPushHistory(bearer, limit, offset)()
}
