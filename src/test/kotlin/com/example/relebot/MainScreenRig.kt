package com.example.relebot

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.view.View
import com.example.relebot.api.TokenManager
import com.example.relebot.databinding.ActivityMainBinding
import com.example.relebot.service.ServiceRig
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * MainActivity as the launcher starts it, against the stand-ins, with the test playing the
 * system's part: it grants permissions and runs the main looper while the app works.
 */
class MainScreenRig(loggedIn: Boolean = false) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val binding: ActivityMainBinding get() = ActivityMainBinding.bind(activity.findViewById(R.id.root))

    init {
        ServiceRig.admin("reset")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        TokenManager.init(app)
        TokenManager.logout()
        if (loggedIn) ServiceRig().login()
        // The cloud offers a newer release, which a start prompts for once (remembered in the app's prefs).
        val prompted = { app.getSharedPreferences("app_update", 0).contains("last_prompted_version") }
        val promptDue = !prompted()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The cold start is over once its scan and status request have ended (no spinner) and
        // its update prompt is up, so that no dialog of the start opens over a test's own.
        idleUntil("both devices listed and one selected") {
            activity.deviceAdapter.items.count { !it.isApi } >= 2 && activity.currentDevice != null &&
                !binding.progressBar.isIndeterminate && (!promptDue || prompted())
        }
    }

    fun idleUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) = com.example.relebot.idleUntil(what, timeoutMs, done)

    /** The device list's row of the first device that [match] accepts, scrolled into view. */
    fun row(match: (Device) -> Boolean): View {
        val rv = binding.recyclerView
        val pos = activity.deviceAdapter.items.indexOfFirst(match)
        assertTrue("no such row in ${activity.deviceAdapter.items}", pos >= 0)
        rv.scrollToPosition(pos)
        idleUntil("row $pos laid out") { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Closes what is left open and ends the activity, so the next test starts clean. */
    fun close() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
fun idleUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting for: $what", System.currentTimeMillis() < end)
        Thread.sleep(30)
    }
}
