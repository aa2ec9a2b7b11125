/*
 * Drives the journal, push history and AI alarm features of MainActivity under Robolectric. Server
 * data is seeded through ServiceRig.admin, and tearDown resets it. Each test acts through buttons
 * in whichever dialog rig.latestDialog returns, then checks both the screen and the server,
 * through ApiClient calls such as pushCount or the pending alarm. The journal test closes the rig
 * and builds a fresh one to show that lines persist in journal.db, and then that clearing removes
 * them there too. Push and alarm delivery are triggered by calling the messaging and foreground
 * services directly, as the system would.
 */
package com.example.relebot.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.example.relebot.JournalStore
import com.example.relebot.MainScreenRig
import com.example.relebot.R
import com.example.relebot.RelebotMessagingService
import com.example.relebot.api.ApiClient
import com.example.relebot.api.TokenManager
import com.example.relebot.service.AiAlarmForegroundService
import com.example.relebot.service.ServiceRig
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Journal, push notifications and AI alarms from the main screen, as a user meets them. */
@RunWith(RobolectricTestRunner::class)
class PushJournalJobsTest {
    private lateinit var rig: MainScreenRig
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        rig.close()
        // Runs after every test, so each test starts with no pushes or alarms on the server.
        ServiceRig.admin("reset") // users, shares, pushes and alarms made here
    }

    /**
     * Includes the history loaded from journal.db, not only this run's lines.
     */
    private fun journal() = rig.activity.journalAdapter.snapshotTexts(2000)
    /** This run's own lines; the history read from journal.db follows them, with ids past DB_ID_OFFSET. */
    private fun ownLines() = rig.activity.journalAdapter.run { snapshotTexts((0 until itemCount).count { getItemId(it) < JournalStore.DB_ID_OFFSET }) }
    /**
     * Whichever dialog opened last, so the order of clicks decides which dialog is searched.
     */
    private fun <T : View> view(id: Int): T = rig.latestDialog().findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * total counts all of the user's pushes, not just this page of 20.
     */
    private fun pushCount() = runBlocking { ApiClient.service.getPushHistory(TokenManager.getBearerToken()!!, 20, 0) }.total

    @Test
    fun journalLogsTrafficKeepsItAcrossARestartCopiesAndClears() {
        rig = MainScreenRig()
        val name = rig.activity.currentDevice!!.name
        rig.idleUntil("scan and status logged") {
            ownLines().any { it.endsWith("[?] -> Поиск устройств") } && ownLines().any { it.endsWith("//Статус ($name): обновлён") }
        }
        rig.binding.btnOpenJournal.performClick()
        // A hidden empty label means the journal dialog has lines to show.
        assertEquals(View.GONE, view<View>(R.id.tvJournalEmpty).visibility)
        click(R.id.btnCopyJournal)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The clipboard holds every line, stored history included, joined by newlines.
        assertEquals(rig.activity.journalAdapter.snapshotTexts().joinToString("\n"), clip.toString())

        // A restart reads the history back from journal.db.
        val before = ownLines()
        rig.close()
        rig = MainScreenRig()
        assertTrue(journal().containsAll(before))

        rig.binding.btnOpenJournal.performClick()
        val journalDialog = rig.latestDialog()
        click(R.id.btnClearJournal)
        // The second click confirms the clear in the dialog that opened on top.
        click(R.id.btnClear)
        assertEquals(View.VISIBLE, journalDialog.findViewById<View>(R.id.tvJournalEmpty).visibility)
        journalDialog.findViewById<View>(R.id.btnCopyJournal).performClick()
        assertEquals("Журнал пуст", ShadowToast.getTextOfLatestToast())
        rig.close()
        rig = MainScreenRig()
        // After a clear and a restart none of the old lines return, so the clear also reached
        // journal.db.
        assertTrue(journal().none { it in before })
    }

    @Suppress("UNCHECKED_CAST")
    private fun pushTitles(): List<String> {
        // Each position is bound into a fresh holder instead of reading laid-out rows, so rows off
        // screen are counted too.
        val rv = view<RecyclerView>(R.id.recyclerPush)
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }
                .itemView.findViewById<TextView>(R.id.tvPushItemTitle).text.toString()
        }
    }

    @Test
    fun pushShowsInBadgeAndHistoryIsFilteredDeletedClearedAndOpenedFromANotification() {
        rig = MainScreenRig(loggedIn = true)
        // Three pushes for the same user, two of them from Hall, so the Hall filter should keep
        // two.
        for ((device, title) in listOf("Relay-Hall-0A02" to "Протечка", "Relay-Garage-0A03" to "Дым", "Relay-Hall-0A02" to "Дверь")) {
            ServiceRig.admin("push", """{"username":"demo","device_id":"$device","title":"$title"}""")
        }
        // The history is polled while the screen is in front; coming back to it fetches at once.
        rig.controller.pause().resume()
        rig.idleUntil("badge counts 3 unread") { rig.binding.tvPushBadge.run { visibility == View.VISIBLE && text.toString() == "3" } }
        rig.binding.pushBadgeContainer.performClick()
        assertEquals(listOf("Дверь", "Дым", "Протечка"), pushTitles())
        // Opening the history counts as reading it, so the badge disappears.
        assertEquals(View.GONE, rig.binding.tvPushBadge.visibility) // shown = read

        val devices = view<Spinner>(R.id.spFilterDevice)
        // Position 0 lists every push, as the unfiltered check below relies on.
        assertEquals("Relay-Hall", devices.adapter.getItem(1))
        devices.setSelection(1)
        rig.idleUntil("filtered") { pushTitles() == listOf("Дверь", "Протечка") }
        devices.setSelection(0)
        rig.idleUntil("unfiltered") { pushTitles().size == 3 }

        val rv = view<RecyclerView>(R.id.recyclerPush)
        rig.idleUntil("rows laid out") { rv.findViewHolderForAdapterPosition(0) != null }
        // The swipe helper is the list's first item decoration; its callback is pulled out by
        // reflection so a left swipe can be delivered directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(rv.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        callback.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        assertEquals(listOf("Дым", "Протечка"), pushTitles())
        // Deleting on the server happens asynchronously, so the count is polled.
        rig.idleUntil("deleted at the cloud") { pushCount() == 2 }

        val history = rig.latestDialog()
        click(R.id.btnDeleteAllPush)
        (rig.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rig.idleUntil("cleared at the cloud") { pushCount() == 0 }
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.tvPushEmpty).visibility)
        history.findViewById<View>(R.id.btnClosePush).performClick()

        // The cloud pushes the next one through FCM: a notification whose tap opens the history.
        ServiceRig.admin("push", """{"username":"demo","title":"Окно открыто"}""")
        val service = Robolectric.setupService(RelebotMessagingService::class.java)
        // Delivered as data only, with the title, the way the cloud sends it.
        service.onMessageReceived(RemoteMessage.Builder("relebot@fcm").addData("title", "Окно открыто").build())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification must be posted; its tap intent is recovered from the pending
        // intent.
        val tap = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent
        rig.controller.pause().newIntent(tap).resume() // Android pauses the screen around onNewIntent
        rig.idleUntil("history opened with the new push") {
            rig.latestDialog().isShowing && rig.latestDialog().findViewById<View>(R.id.recyclerPush) != null &&
                pushTitles() == listOf("Окно открыто")
        }

        // A new FCM token goes to the cloud for the logged-in user.
        service.onNewToken("fcm-token-2")
        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "FCM: токен зарегистрирован" })
    }

    @Test
    fun aiAlarmFromTheCloudShowsItsDialogIsAcknowledgedAndTheChosenSoundIsKept() {
        rig = MainScreenRig()
        // Queues an alarm on the server for the app to pick up.
        ServiceRig.admin("alarm", """{"text":"Дым на кухне","siren":true}""")
        // The foreground service MainActivity started, run as the system runs it.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == AiAlarmForegroundService::class.java.name }
        // Only onCreate runs here; the service is destroyed in finally even if a wait fails.
        val service = Robolectric.buildService(AiAlarmForegroundService::class.java, start).create()
        try {
            rig.idleUntil("alarm dialog") {
                rig.latestDialog().findViewById<TextView>(android.R.id.message)?.text?.toString() == "Дым на кухне"
            }
            (rig.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // An acknowledged alarm no longer shows as pending on the server.
            rig.idleUntil("acknowledged at the cloud") { runBlocking { ApiClient.service.getPendingAiAlarm() }.alarm == null }
        } finally {
            service.destroy()
        }

        // Opens the sound picker from the settings dialog, feeds it the given result, and returns
        // the picker intent so the test can check which sound the picker opened on.
        fun pickSound(result: Int, uri: Uri?): Intent {
            shadowOf(rig.activity).clickMenuItem(R.id.action_menu)
            click(R.id.btnAlarmSound)
            val picker = shadowOf(rig.activity).nextStartedActivityForResult
            shadowOf(rig.activity).receiveResult(picker.intent, result, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
            rig.latestDialog().dismiss()
            return picker.intent
        }
        val sound = Uri.parse("content://media/internal/audio/media/42")
        // With no choice made yet, the picker opens without an existing sound.
        assertEquals(null, pickSound(Activity.RESULT_OK, sound).getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
        // A cancelled picker keeps the choice, and the next picker opens on it.
        assertEquals(sound, pickSound(Activity.RESULT_CANCELED, null).getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
        assertEquals(sound, pickSound(Activity.RESULT_OK, sound).getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
    }
}
