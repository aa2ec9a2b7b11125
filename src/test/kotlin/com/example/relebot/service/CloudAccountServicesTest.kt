/*
 * Exercises the account, sharing, push-history, AI-alarm and cloud-relayed status paths of the app
 * services against the cloud over HTTPS. Each test builds a fresh ServiceRig. The cloud's admin
 * reset hook runs both before and after each test, so users, tokens, shares and pushes never carry
 * from one test into the next. Tests act as whoever holds the token in TokenManager. That is set
 * by rig.login or by setting it directly, and every service call reads it from there, so the order
 * of logins decides who each call runs as.
 */
package com.example.relebot.service

import com.example.relebot.Device
import com.example.relebot.DeviceChannel
import com.example.relebot.api.AiAlarmInfo
import com.example.relebot.api.ApiClient
import com.example.relebot.api.LoginRequest
import com.example.relebot.api.RegisterRequest
import com.example.relebot.api.ShareGrant
import com.example.relebot.api.ShareRequest
import com.example.relebot.api.TokenManager
import kotlinx.coroutines.runBlocking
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

/** Account, sharing, push history, AI alarms and the cloud command path against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudAccountServicesTest {
    private lateinit var rig: ServiceRig

    @Before
    fun setUp() {
        // Resetting before the rig is built means even an earlier test that never reached its
        // teardown leaves no users or shares behind.
        ServiceRig.admin("reset")
        rig = ServiceRig()
    }

    @After
    fun tearDown() {
        rig.close()
        // Closing the rig cancels its coroutine scope first, then the reset drops whatever this
        // test created in the cloud.
        ServiceRig.admin("reset")
    }

    @Test
    fun accountRenamePasswordDeactivateAndDelete() = runBlocking {
        // Setting the token that register returns makes ann the current user without a separate
        // login, so the rename and password calls below act on her account.
        TokenManager.setToken(ApiClient.service.register(RegisterRequest("ann", "ann-pass")).token)
        assertEquals("anna", rig.account.renameUser("anna")!!.username)
        // A wrong old password gives null rather than an exception, and the password stays
        // "ann-pass", which is why the next change with that value succeeds.
        assertNull(rig.account.changePassword("wrong", "ann-pass2"))
        assertNotNull(rig.account.changePassword("ann-pass", "ann-pass2"))
        // Logging in with both the new name and the new password proves both changes took. The
        // returned bearer string is kept for restoreUser, which is called on the API directly.
        val bearer = rig.login("anna", "ann-pass2")
        assertEquals("deactivated", rig.account.softDeleteUser()!!.status)
        // A deactivated account is refused until it is restored.
        assertNull(rig.account.fetchApiDevices())
        ApiClient.service.restoreUser(bearer)
        assertEquals("deleted", rig.account.hardDeleteUser()!!.status)
        // The raw login answers 401 with the last valid credentials, so the hard delete removed
        // the account rather than deactivating it again.
        assertEquals(401, ApiClient.service.loginRaw(LoginRequest("anna", "ann-pass2")).code())
    }

    @Test
    fun accountDevicesSharesAndDeviceDeletion() = runBlocking {
        // guest1 must exist before the owner can grant it a share.
        ApiClient.service.register(RegisterRequest("guest1", "guest-pass"))
        val owner = rig.login()
        assertEquals(setOf("Relay-Hall-0A02", "Relay-Garage-0A03"), rig.account.fetchApiDevices()!!.map { it.device_id }.toSet())
        ApiClient.service.grantShare(owner, ShareRequest("guest1", listOf(ShareGrant("Relay-Hall-0A02", "guest", 1))))
        assertEquals(listOf("guest1"), ApiClient.service.getShares(owner).users!!.map { it.username })
        // With guest1's token the account service sees only the one shared device, carrying the
        // guest role.
        rig.login("guest1", "guest-pass")
        val shared = rig.account.fetchApiDevices()!!.single()
        assertEquals(listOf("Relay-Hall-0A02", "guest"), listOf(shared.device_id, shared.role))
        // A guest cannot delete the owner's device.
        assertNull(rig.account.deleteDevice("Relay-Hall-0A02"))
        ApiClient.service.revokeShare(owner, "guest1")
        assertTrue(rig.account.fetchApiDevices()!!.isEmpty())
        // Back to demo, the owner, who may delete the garage device, leaving only the hall device.
        rig.login()
        assertEquals("deleted", rig.account.deleteDevice("Relay-Garage-0A03")!!.status)
        assertEquals(listOf("Relay-Hall-0A02"), rig.account.fetchApiDevices()!!.map { it.device_id })
        val items = mutableListOf<Device>()
        // Merging one fetched device into an empty list adds it, returns the count added (1) and
        // marks the new entry as an API device.
        assertEquals(1, rig.account.mergeApiDevices(items, rig.account.fetchApiDevices()!!))
        assertTrue(items.single().isApi)
    }

    @Test
    fun pushHistoryPagedDeletedAndCleared() = runBlocking {
        // With no login yet, push history comes back as null, not as an empty list.
        assertNull(rig.account.fetchPushHistory())
        rig.login()
        assertTrue(rig.account.registerFcmToken("fcm-token-1"))
        // Three pushes for demo go in through the admin hook, numbered 0 to 2 in their titles.
        repeat(3) { ServiceRig.admin("push", """{"username":"demo","title":"Датчик $it","body":"b"}""") }
        // With limit 2 and offset 0 the page holds two of the three items, so total is 3 and
        // hasMore is true. The newest comes first, so the first title ends in 2.
        val page = rig.account.fetchPushHistoryPage(limit = 2, offset = 0)!!
        assertEquals(3, page.total)
        assertTrue(page.hasMore)
        assertEquals("Датчик 2", page.items.first().title)
        assertTrue(rig.account.deletePush(page.items.first().id))
        // Deleting the same id a second time reports false, since it is already gone.
        assertFalse(rig.account.deletePush(page.items.first().id))
        assertEquals(2, rig.account.fetchPushHistory()!!.size)
        assertTrue(rig.account.clearPushHistory())
        assertTrue(rig.account.fetchPushHistory()!!.isEmpty())
    }

    @Test
    fun aiAlarmDetectedOnceAndAcknowledged() = runBlocking {
        val seen = mutableListOf<AiAlarmInfo>()
        // AiAlarms is a shared object, so the listener set here is cleared at the end of the test.
        AiAlarms.setOnAlarmDetected { seen += it }
        assertNull(AiAlarms.fetchPending())
        val id = JSONObject(ServiceRig.admin("alarm", """{"text":"Протечка в подвале","siren":true}""")).getLong("id")
        // Two fetches see the same pending alarm, yet the listener fires once: seen holds a single
        // pair of the alarm's id and siren flag true.
        AiAlarms.fetchPending()
        AiAlarms.fetchPending()
        assertEquals(listOf(id to true), seen.map { it.id to it.siren })
        assertEquals(id, AiAlarms.getLastPendingAlarm()!!.id)
        assertTrue(AiAlarms.ack(rig.app, id))
        assertNull(AiAlarms.getLastPendingAlarm())
        assertNull(AiAlarms.fetchPending())
        // An id 1000 past the only alarm matches nothing, so the ack reports false.
        assertFalse(AiAlarms.ack(rig.app, id + 1000))
        AiAlarms.setOnAlarmDetected(null)
    }

    @Test
    fun statusOfACloudDeviceRelayedByTheCloud() = runBlocking {
        rig.login()
        // An empty ip, the API channel and an apiDeviceId send the status request through the
        // cloud. This class never starts the rig's UDP receiver, so the LAN path is not available.
        val cloudHall = Device(name = "Relay-Hall", ip = "", channel = DeviceChannel.API, apiDeviceId = "Relay-Hall-0A02")
        val status = rig.status.requestStatus(cloudHall).value!!
        assertEquals("Relay-Hall", status.name)
        assertEquals(3, status.rozCount)
    }
}
