/*
 * Builds the app's service graph for tests. One UdpEngine and UdpCommunication, an
 * ApiCommandRepository authorised from TokenManager and a CommandExecutor joining both through a
 * shared InFlightCommandWait, with each feature service on top. All log output goes into one list,
 * and every append locks it. A caller creates a rig, calls startUdp only for LAN commands, and
 * must call close so the port is free before the next rig binds it. The companion holds the two
 * LAN devices and a helper that posts to the cloud's admin endpoints.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.api.ApiClient
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.api.LoginRequest
import com.example.relebot.api.TokenManager
import com.example.relebot.command.CommandExecutor
import com.example.relebot.command.InFlightCommandWait
import com.example.relebot.udp.UdpCommunication
import com.example.relebot.udp.UdpEngine
import com.example.relebot.udp.UdpSingleFlight
import java.net.DatagramSocket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The services wired as MainActivity wires them, on the phone's UDP port, against the stand-ins. */
class ServiceRig {
    val app = RuntimeEnvironment.getApplication()
    val log = mutableListOf<String>()
    /**
     * With SupervisorJob, a failing receiver or cleanup job does not cancel the others. close
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The receiver callback sets this on an IO thread while startUdp and close poll it from the
     * test thread, hence Volatile. Null means unbound.
     */
    @Volatile private var socket: DatagramSocket? = null

    val udpEngine = UdpEngine()
    val udpCommunication = UdpCommunication(udpEngine) { _, _, cmd, _ -> synchronized(log) { log.add("sent $cmd") } }
    private val inFlightCommandWait = InFlightCommandWait()
    /**
     * The token is read on every call, so a later login or logout applies at once.
     */
    val apiCommandRepository = ApiCommandRepository(
        { TokenManager.getBearerToken() },
        { synchronized(log) { log.add(it) } },
        inFlightCommandWait
    ).also { repo -> inFlightCommandWait.onCancelApiCommand = { id -> repo.cancelCommandOnServer(id) } }
    val commandExecutor = CommandExecutor(
        udpCommunication = udpCommunication,
        apiCommandRepository = apiCommandRepository,
        udpSingleFlight = UdpSingleFlight(),
        inFlightWait = inFlightCommandWait,
    )
    val logger = object : CommandLogger {
        override fun log(message: String) { synchronized(log) { log.add(message) } }
        override fun logSent(deviceName: String?, deviceIp: String?, command: String, message: String?) = log("sent $command")
        override fun logReceived(deviceName: String?, deviceIp: String?, payload: String) = log("recv $payload")
        override fun logError(deviceName: String?, deviceIp: String?, message: String) = log("error $message")
    }
    val runner = DeviceCommandRunner(commandExecutor)
    val discovery = DeviceDiscoveryService(udpCommunication, logger, BroadcastAddressProvider(app)) { null }
    val status = DeviceStatusService(runner, logger)
    val schedule = ScheduleService(runner, logger)
    val automation = AutomationService(runner, logger)
    val settings = DeviceSettingsService(runner, commandExecutor, apiCommandRepository, logger)
    val ir = IrRemoteService(runner, commandExecutor, logger)
    val utility = UtilityService(runner, logger)
    val account = ApiAccountService(apiCommandRepository, logger) { TokenManager.getBearerToken() }

    /**
     * Runs after all properties above are built. Logging out drops a token left by an earlier
     * test, so every rig starts anonymous.
     */
    init {
        TokenManager.init(app)
        TokenManager.logout()
    }

    /** Starts the UDP receiver on the app's port 8081 and waits until it is bound. */
    fun startUdp(): ServiceRig {
        udpEngine.configureUdpPorts(PORT) { null }
        // The callback gets the bound socket, and close waits for it to turn back to null.
        udpEngine.startUdpReceiver(scope, PORT, 500L) { socket = it }
        udpCommunication.startBufferCleanupJob(scope)
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for up to 5 seconds, then fails with the message below if still
        // unbound.
        while (socket == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        checkNotNull(socket) { "UDP port $PORT not bound" }
        return this
    }

    /** Stops the receiver and waits until its socket is closed, so the next rig can bind the port. */
    fun close() {
        udpEngine.stop()
        scope.cancel()
        val deadline = System.currentTimeMillis() + 3_000
        // Waits at most 3 seconds and returns quietly even if the socket is still set.
        while (socket != null && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** Logs in through the API as the login screen does and keeps the token as TokenManager does. */
    fun login(user: String = "demo", password: String = "demo1234"): String = runBlocking {
        // A failed login has no body, so checkNotNull throws here rather than leaving the rig
        // anonymous.
        val token = checkNotNull(ApiClient.service.loginRaw(LoginRequest(user, password)).body()?.token)
        TokenManager.setToken(token)
        "Bearer $token"
    }

    companion object {
        const val PORT = 8081
        val HALL = Device(name = "Relay-Hall", ip = "10.77.0.2")
        val GARAGE = Device(name = "Relay-Garage", ip = "10.77.0.3")

        /** The cloud stand-in's hooks (what the real server's own events would create). */
        fun admin(path: String, json: String = "{}"): String {
            // path is appended to the admin base, and json goes out as the POST body.
            val conn = URL("https://app-server.example/admin/$path").openConnection() as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
            // For an error status, HttpURLConnection throws when the input stream is opened, so a
            // failed hook fails the test.
            return conn.inputStream.use { it.readBytes().decodeToString() }
        }
    }
}
