/*
 * Tests the transport layers below the services: UDP commands with multipart replies and timeouts,
 * login and cloud device merging, commands relayed through the cloud and their cancellation, and
 * the connection probe. The executor stack is built in fields, so each test instance gets its own.
 * setUp binds port 8081 within 5 seconds, clears the token and resets the cloud; tearDown stops
 * the engine and cancels the scope. The repository's log lines collect in a thread-safe list,
 * which the cancel test scans for the server's command id.
 */
package com.example.relebot.transport

import com.example.relebot.Device
import com.example.relebot.DeviceChannel
import com.example.relebot.api.ApiClient
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.api.ApiResponseExtractor
import com.example.relebot.api.LoginRequest
import com.example.relebot.api.RegisterRequest
import com.example.relebot.api.TokenManager
import com.example.relebot.command.CommandExecutor
import com.example.relebot.command.CommandFactory
import com.example.relebot.command.InFlightCommandWait
import com.example.relebot.domain.parser.StatusParser
import com.example.relebot.network.ConnectionProbe
import com.example.relebot.udp.UdpCommunication
import com.example.relebot.udp.UdpEngine
import com.example.relebot.udp.UdpSingleFlight
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

/** The transport layers as MainActivity joins them, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The repository appends from IO threads while the test reads, so a copy-on-write list avoids
     * concurrent modification.
     */
    private val log = CopyOnWriteArrayList<String>()
    private val udpEngine = UdpEngine()
    private val udpCommunication = UdpCommunication(udpEngine) { _, _, _, _ -> }
    private val inFlightCommandWait = InFlightCommandWait()
    private val apiCommandRepository =
        ApiCommandRepository({ TokenManager.getBearerToken() }, { log.add(it) }, inFlightCommandWait)
            .also { repo -> inFlightCommandWait.onCancelApiCommand = { id -> repo.cancelCommandOnServer(id) } }
    private val commandExecutor = CommandExecutor(
        udpCommunication = udpCommunication,
        apiCommandRepository = apiCommandRepository,
        udpSingleFlight = UdpSingleFlight(),
        inFlightWait = inFlightCommandWait
    )

    private val hall = Device(name = "Relay-Hall", ip = "10.77.0.2")
    private val garage = Device(name = "Relay-Garage", ip = "10.77.0.3")
    /**
     * An empty ip plus the API channel and id turns a LAN device into one reached through the
     * cloud.
     */
    private fun cloud(d: Device, id: String) = d.copy(ip = "", channel = DeviceChannel.API, apiDeviceId = id)

    @Before
    fun setUp() = runBlocking {
        val bound = CompletableDeferred<Unit>()
        udpEngine.configureUdpPorts(8081) { null }
        // The deferred completes only on a real bind. The null passed on close is ignored.
        udpEngine.startUdpReceiver(scope, 8081, 500L) { if (it != null) bound.complete(Unit) }
        udpCommunication.startBufferCleanupJob(scope)
        // Fails setup if the port is not bound within 5 seconds.
        withTimeout(5_000) { bound.await() }
        TokenManager.init(RuntimeEnvironment.getApplication())
        TokenManager.logout()
        // Fresh cloud state: users, tokens and commands of earlier tests are dropped.
        val reset = URL("https://app-server.example/admin/reset").openConnection() as HttpsURLConnection
        reset.requestMethod = "POST"
        // Reading responseCode sends the POST. Anything but 200 stops the test before it runs.
        assertEquals(200, reset.responseCode)
        reset.disconnect()
    }

    @After
    fun tearDown() {
        udpEngine.stop()
        scope.cancel()
    }

    private suspend fun login() {
        val resp = ApiClient.service.loginRaw(LoginRequest("demo", "demo1234"))
        TokenManager.setToken(resp.body()!!.token)
    }

    @Test
    fun udpStatusMultipartAndTimeout() = runBlocking {
        // The status command takes the current time in seconds.
        val raw = commandExecutor.execute(hall, CommandFactory.rwStatusCommand(hall, System.currentTimeMillis() / 1000))
        val status = StatusParser.fromJson(raw!!)!!
        assertEquals("Relay-Hall", status.name)
        assertEquals(3, status.roz.size)

        // meta+flg+liv of a 5-socket device exceeds one datagram: the parts are collected and merged.
        val rr = commandExecutor.execute(garage, CommandFactory.rrrCommand(garage, listOf("meta", "flg", "liv")))
        val merged = JSONObject(rr!!)
        assertEquals("Relay-Garage-0A03", merged.getString("id"))
        assertEquals(5, merged.getJSONArray("roz").length())
        assertEquals(3, merged.getJSONArray("sir_c").length())
        // No ps or p key survives the merge into one object.
        assertFalse(merged.has("ps") || merged.has("p"))

        // Nothing answers at 10.77.0.5.
        val silent = Device(name = "Relay-Gone", ip = "10.77.0.5")
        // With a 500 ms timeout and no reply, execute returns null instead of throwing.
        assertNull(commandExecutor.execute(silent, CommandFactory.rwStatusCommand(silent, 0), timeoutMs = 500))
    }

    @Test
    fun accountLoginAndCloudDevices() = runBlocking {
        assertNotNull(ApiClient.service.register(RegisterRequest("tester", "secret1")).token)
        assertEquals(401, ApiClient.service.loginRaw(LoginRequest("demo", "wrong")).code())
        // Without a token the device fetch returns null.
        assertNull(apiCommandRepository.fetchApiDevicesFromServer())
        login()
        val items = mutableListOf(hall)
        val apiDevices = apiCommandRepository.fetchApiDevicesFromServer()!!
        // The first merge adds both cloud devices. The second adds none because their apiDeviceIds
        // are already present. The LAN hall entry stays separate with a null id.
        assertEquals(2, apiCommandRepository.mergeApiDevicesInto(items, apiDevices))
        assertEquals(0, apiCommandRepository.mergeApiDevicesInto(items, apiDevices))
        assertEquals(listOf(null, "Relay-Hall-0A02", "Relay-Garage-0A03"), items.map { it.apiDeviceId })
    }

    @Test
    fun cloudCommandIsRelayedAndPolledToItsResult() = runBlocking {
        login()
        val dev = cloud(garage, "Relay-Garage-0A03")
        val raw = commandExecutor.execute(dev, CommandFactory.rwStatusCommand(dev, System.currentTimeMillis() / 1000))
        val status = StatusParser.parseStatusJson(raw!!)!!
        assertEquals("Relay-Garage", status.name)
        assertEquals(5, status.roz.size)
        // A plain number as data is no device payload: the whole response is handed on.
        assertEquals("""{"status":"executed","data":5}""", ApiResponseExtractor.devicePayloadJson(mapOf("status" to "executed", "data" to 5)))
    }

    @Test
    fun cancelledCloudCommandIsCancelledOnTheServer() = runBlocking {
        login()
        val dev = cloud(hall, "Relay-Hall-0A02")
        // An IR read waits for the remote, so the command is still pending when Back is pressed.
        val pending = scope.async { commandExecutor.execute(dev, CommandFactory.rrrCommand(dev, listOf("ir"), irRead = true)) }
        val id = withTimeout(10_000) {
            var noted: String? = null
            while (noted == null) {
                // The repository logs the server's id once the command is confirmed, and the regex
                // takes its digits.
                noted = log.firstNotNullOfOrNull { Regex("подтвердил команду #(\\d+)").find(it)?.groupValues?.get(1) }
                kotlinx.coroutines.delay(20)
            }
            noted.toLong()
        }
        // cancelAll returns true because a command is in flight.
        assertTrue(inFlightCommandWait.cancelAll(scope))
        pending.join()
        assertTrue(pending.isCancelled)
        val bearer = TokenManager.getBearerToken()!!
        // Waits up to 5 seconds for both the server status and the repository's cancel log line,
        // which the onCancelApiCommand hook produces.
        withTimeout(5_000) {
            while (ApiClient.service.getCommandStatus(bearer, id).status != "cancelled" ||
                log.none { it.contains("отмена команды #$id") }
            ) kotlinx.coroutines.delay(50)
        }
        // A finished command's id is cleared by value, so nothing is left to cancel.
        inFlightCommandWait.noteApiCommandId(1000L)
        inFlightCommandWait.clearApiCommandId("1000".toLong())
        assertFalse(inFlightCommandWait.cancelAll(scope))
    }

    @Test
    fun connectionProbeReachesCloudOverTlsAndBrokerPort() = runBlocking {
        // The anonymous check covers the app API and the automodule endpoint.
        val anon = ConnectionProbe.checkAll()
        assertTrue(anon.app.detail, anon.app.ok)
        assertTrue(anon.automodule.detail, anon.automodule.ok)
        login()
        assertTrue(ConnectionProbe.checkAppApi().ok)
        // With a token the server does not know, the API check fails.
        TokenManager.setToken("stale")
        assertFalse(ConnectionProbe.checkAppApi().ok)
    }
}
