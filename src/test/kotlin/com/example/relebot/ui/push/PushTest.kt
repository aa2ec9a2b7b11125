/*
 * Covers the push history window, the messaging service and the journal window. The host is a lazy
 * proxy backed by this class's lists: pushes, read ids and a log of calls whose name contains
 * "Push", which tests match as text. Account operations go through the real ApiClient with the
 * current bearer, and ServiceRig.admin creates pushes and alarms on the server side, so the
 * network-bound steps wait with the shared idleUntil. The journal test checks that lines reach the
 * adapter both while the window is open and after it closes.
 */
package com.example.relebot.ui.push

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.DeviceAdapter
import com.example.relebot.JournalStore
import com.example.relebot.LogAdapter
import com.example.relebot.MainActivity
import com.example.relebot.R
import com.example.relebot.RelebotMessagingService
import com.example.relebot.api.ApiClient
import com.example.relebot.api.ApiCommandRepository
import com.example.relebot.api.PushNotification
import com.example.relebot.api.RegisterRequest
import com.example.relebot.api.TokenManager
import com.example.relebot.service.AiAlarmForegroundService
import com.example.relebot.service.AiAlarms
import com.example.relebot.service.ApiAccountService
import com.example.relebot.service.CommandLogger
import com.example.relebot.service.OtaResultBus
import com.example.relebot.service.ServiceRig
import com.example.relebot.ui.dialog.JournalDialogController
import com.example.relebot.ui.dialog.MainActivityUiHost
import com.example.relebot.ui.dialog.PushHistoryDialogController
import com.example.relebot.ui.presenter.JournalLogger
import com.example.relebot.ui.util.PushOpenIntents
import com.google.firebase.messaging.RemoteMessage
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var activity: AppCompatActivity
    /**
     * The host's own list: the dialog reads it and removes from it on delete and clear.
     */
    private val pushes = mutableListOf<PushNotification>()
    private val read = mutableSetOf<Int>()
    /**
     * Entries look like "name arg1, arg2"; a call with no arguments leaves a trailing space, as in
     * "refreshPushUi ".
     */
    private val calls = mutableListOf<String>()
    /**
     * Reads the token at each call, so a token set later in a test is used.
     */
    private val bearer = { TokenManager.getBearerToken() }
    /**
     * Every logger call is ignored and answers null.
     */
    private val logger = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CommandLogger::class.java)) { _, _, _ -> null } as CommandLogger
    private val journal = LogAdapter()
    /**
     * Lazy, so it is built on first use after setUp has run.
     */
    private val journalLogger by lazy { JournalLogger(journal) }
    private val account by lazy { ApiAccountService(ApiCommandRepository(bearer, {}), logger, bearer) }

    /** The host part the window uses: the host's push list, read ids and in-flight marks. */
    private val host by lazy {
        val devices = DeviceAdapter({}, {})
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MainActivityUiHost::class.java)) { _, m, a ->
            val args = a.orEmpty().filterNot { it is Continuation<*> }
            // Continuations are dropped first, so suspend calls log the same text as plain ones.
            if (m.name.contains("Push")) calls.add("${m.name} ${args.joinToString()}")
            when (m.name) {
                "getHostActivity" -> activity
                "getHostLifecycleScope" -> activity.lifecycleScope
                "getPushNotifications" -> pushes
                "getReadPushIds" -> read
                "getPushTotal" -> pushes.size
                "getDeviceAdapter" -> devices
                "getApiAccountService" -> account
                "getJournalAdapter" -> journal
                "getJournalLogger" -> journalLogger
                else -> null
            }
        } as MainActivityUiHost
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        TokenManager.init(activity)
    }

    /** The shared wait, with 15 s for this class. */
    private fun idleUntil(what: String, cond: () -> Boolean) = com.example.relebot.idleUntil(what, 15_000, cond)

    /**
     * Formats the time ago ms before now in UTC; tests pass other patterns to feed the dialog
     * several timestamp forms.
     */
    private fun iso(ago: Long, pattern: String = "yyyy-MM-dd'T'HH:mm:ss'Z'") =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis() - ago)

    /**
     * Re-read on each access, so it always follows the latest dialog.
     */
    private val dialogView get() = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView

    @Suppress("UNCHECKED_CAST")
    private fun rows(): List<TextView> {
        val rv = dialogView.findViewById<RecyclerView>(R.id.recyclerPush)
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView.findViewById(R.id.tvPushItemTitle)
        }
    }

    private fun titles() = rows().map { it.text.toString() }

    private fun select(id: Int, position: Int) {
        // Idling lets the selection listener refilter before titles are read.
        dialogView.findViewById<Spinner>(id).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun historyIsNewestFirstFiltersByDeviceAndDateAndMarksShownRead() {
        val hour = 3_600_000L
        // Sent 40 days ago, never, 1 hour ago and 3 days ago, so newest first gives a, b, c, then
        // d with no time last.
        pushes += listOf(
            PushNotification(3, "c", device_id = "A", sent_at = iso(40 * 24 * hour, "yyyy-MM-dd HH:mm:ss")),
            PushNotification(4, "d"),
            PushNotification(1, "a", device_id = "A", sent_at = iso(hour, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")),
            PushNotification(2, "b", device_id = "B", sent_at = iso(3 * 24 * hour)),
        )
        // Push 2 counts as read before the window opens.
        read += 2
        PushHistoryDialogController(host).show()
        assertEquals(listOf("a", "b", "c", "d"), titles())
        // Shown = read: the host's set and UI follow; rows new to the reader are bold.
        assertEquals(setOf(1, 2, 3, 4), read)
        assertTrue(calls.contains("refreshPushUi "))
        // Only b, already read, is shown in normal weight.
        assertEquals(listOf(true, false, true, true), rows().map { it.typeface?.style == Typeface.BOLD })

        select(R.id.spFilterDevice, 1) // A
        assertEquals(listOf("a", "c"), titles())
        // Push c at 40 days falls outside the 30-day window.
        select(R.id.spFilterDate, 3) // 30 days
        assertEquals(listOf("a"), titles())
        select(R.id.spFilterDevice, 0)
        select(R.id.spFilterDate, 2) // 7 days: the push without a time is outside any window
        assertEquals(listOf("a", "b"), titles())
    }

    @Test
    fun swipeDeletesOneAndClearAllEmptiesTheCloudHistory() {
        val user = "push${System.nanoTime()}"
        TokenManager.setToken(runBlocking { ApiClient.service.register(RegisterRequest(user, "pw1234")).token })
        // Creates pushes t0, t1, t2 on the server for this user.
        repeat(3) { ServiceRig.admin("push", """{"username":"$user","title":"t$it"}""") }
        pushes += runBlocking { account.fetchPushHistoryPage(20, 0)!!.items }
        PushHistoryDialogController(host).show()
        // Waiting for three children ensures view holders exist for the swipe below.
        idleUntil("rows laid out") { dialogView.findViewById<RecyclerView>(R.id.recyclerPush).childCount == 3 }

        val rv = dialogView.findViewById<RecyclerView>(R.id.recyclerPush)
        // The ItemTouchHelper registers itself as the recycler's item decoration, here at index 0.
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // The private callback is read by reflection so onSwiped can be called without simulating
        // a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        // t2 is newest and so sits at position 0.
        val first = pushes.first { it.title == "t2" }
        callback.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // The row leaves the list at once; the server delete finishes later.
        assertEquals(listOf("t1", "t0"), titles())
        idleUntil("delete finished") { calls.any { it.startsWith("finishPushDeleteInFlight ${first.id}, true") } }
        assertTrue(calls.contains("markPushDeleteInFlight ${first.id}"))
        // The server confirms one of three was deleted.
        assertEquals(2, runBlocking { account.fetchPushHistoryPage(20, 0)!!.total })

        dialogView.findViewById<View>(R.id.btnDeleteAllPush).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The local list empties after the confirm, before the server answers.
        assertTrue(pushes.isEmpty())
        idleUntil("clear finished") { calls.any { it.startsWith("finishPushClearInFlight") && it.endsWith("true") } }
        assertEquals(0, runBlocking { account.fetchPushHistoryPage(20, 0)!!.total })
    }

    @Test
    fun pushBecomesNotificationWhoseTapOpensHistoryOnce() {
        val service = Robolectric.setupService(RelebotMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("relebot@fcm").addData("title", "Протечка").addData("body", "Датчик 1").build())
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).allNotifications.single()
        // The Intent saved in the PendingIntent that a tap on the notification would send.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The flag is consumed once: a second read, or an intent without it, yields false.
        assertTrue(PushOpenIntents.consumeOpenHistory(intent))
        assertFalse(PushOpenIntents.consumeOpenHistory(intent))
        assertFalse(PushOpenIntents.consumeOpenHistory(android.content.Intent(activity, MainActivity::class.java)))
    }

    @Test
    fun otaResultGoesToTheBusAndAiAlarmToAiAlarmsAndTheForegroundService() = runBlocking {
        val service = Robolectric.setupService(RelebotMessagingService::class.java)
        // Started undispatched so the collector is already waiting when the message is delivered.
        val event = async(start = CoroutineStart.UNDISPATCHED) { OtaResultBus.events.first() }
        service.onMessageReceived(
            RemoteMessage.Builder("relebot@fcm").addData("type", "ota_done").addData("device_id", "dev-1")
                .addData("session", "s1").addData("installed_version", "1.3.0").build(),
        )
        // Keys not in the message come back as null.
        assertEquals(OtaResultBus.Result("ota_done", "dev-1", "s1", null, "1.3.0", null, null), event.await())

        // Acknowledges up to 20 alarms left pending by earlier runs so the new one is the one
        // read.
        repeat(20) { AiAlarms.fetchPending()?.let { AiAlarms.ack(activity, it.id) } } // earlier runs' alarms
        ServiceRig.admin("alarm", """{"text":"Дым на кухне","siren":true}""")
        // The message carries only its type; the alarm text comes from the pending alarm created
        // on the server.
        service.onMessageReceived(RemoteMessage.Builder("relebot@fcm").addData("type", "ai_alarm").build())
        assertEquals("Дым на кухне", AiAlarms.getLastPendingAlarm()?.text)

        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val controller = Robolectric.buildService(AiAlarmForegroundService::class.java).create()
        // Waits for a notification whose title starts with «СИРЕНА».
        idleUntil("alarm notified") { shadowOf(nm).allNotifications.any { it.extras.getString("android.title")?.startsWith("СИРЕНА") == true } }
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        // Acknowledged so the alarm is not left pending for later runs.
        AiAlarms.ack(activity, AiAlarms.getLastPendingAlarm()!!.id)
        controller.destroy()
        // Makes runBlocking return Unit, as a JUnit test method must return void.
        Unit
    }

    @Test
    fun journalWindowShowsLiveLinesCopiesThemAndClears() {
        // The store is set up before the first line is logged.
        JournalStore.init(activity)
        journalLogger.logSystem("первая")
        JournalDialogController(host).show()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerJournal)!!
        // The window shows the host's adapter itself, not a copy.
        assertTrue(rv.adapter === journal)
        journalLogger.logSystem("вторая") // while open, lines go through the attached recycler
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<View>(R.id.btnCopyJournal)!!.performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Newest first: «вторая» precedes «первая», each after "//"; (?s) lets .* cross line
        // breaks.
        assertTrue(Regex("(?s).*//вторая\n.*//первая").matches(clip.getItemAt(0).text))

        dialog.findViewById<View>(R.id.btnClearJournal)!!.performClick()
        // The confirmation dialog's btnClear empties the journal.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnClear).performClick()
        assertEquals(0, journal.itemCount)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvJournalEmpty)!!.visibility)
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the window detaches the adapter from its recycler.
        assertEquals(null, rv.adapter)
        journalLogger.logSystem("после") // detached: straight into the adapter
        // Only the line logged after the clear remains.
        assertEquals(1, journal.itemCount)
    }
}
