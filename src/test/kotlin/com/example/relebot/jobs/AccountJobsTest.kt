/*
 * Drives the main screen's settings menu under Robolectric against a running API and a test
 * service. Each test builds its own MainScreenRig, opens the menu, taps views in the newest dialog
 * and then checks both the UI and the server state through ApiClient. tap, settings and positive
 * idle the main looper after each action, so posted work and new dialogs are ready for the next
 * step. view, type and find only search rig.latestDialog(), so they must run after their target
 * dialog is shown.
 */
package com.example.relebot.jobs

import android.app.Dialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.LoginActivity
import com.example.relebot.MainActivity
import com.example.relebot.MainScreenRig
import com.example.relebot.R
import com.example.relebot.api.ApiClient
import com.example.relebot.api.LoginRequest
import com.example.relebot.api.RegisterRequest
import com.example.relebot.api.ShareGrant
import com.example.relebot.api.TokenManager
import com.example.relebot.service.ServiceRig
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app settings menu of the main screen: connection check, app update, account, devices, access. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Assigned at the start of every test, since some tests need a logged-in rig and others do
     * not.
     */
    private lateinit var rig: MainScreenRig
    /**
     * A getter, so it reads the application of the current Robolectric environment each time.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        rig.close()
        ServiceRig.admin("reset") // users, shares, pushes and alarms made here
    }

    // A user's taps come one at a time, with the main looper running in between.
    private fun tap(v: View) = v.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The settings dialog this opens becomes rig.latestDialog() for the following lookups.
     */
    private fun settings() = shadowOf(rig.activity).clickMenuItem(R.id.action_menu).also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Searches only the newest dialog, so ids of views in dialogs underneath are not found.
     */
    private fun <T : View> view(id: Int): T = rig.latestDialog().findViewById(id)
    private fun click(id: Int) = tap(view(id))
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * The newest dialog must be an AlertDialog; otherwise the cast throws ClassCastException.
     */
    private fun positive() = tap((rig.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
    /**
     * Calls the login endpoint directly and returns only the HTTP code. Tests use it to see which
     * name and password the server accepts (200) or refuses (401, 403) without going through the
     * UI.
     */
    private fun loginCode(user: String, password: String) = runBlocking { ApiClient.service.loginRaw(LoginRequest(user, password)) }.code()

    /**
     * Walks the view tree one level at a time from the decor view. Each step gathers the children
     * of every ViewGroup on the current level, and ifEmpty { null } ends the sequence at the first
     * level with none. Flattening gives every view, with parents before children.
     */
    private fun Dialog.all(): List<View> = generateSequence(listOf(window!!.decorView)) { level ->
        level.flatMap { v -> (0 until ((v as? ViewGroup)?.childCount ?: 0)).map { (v as ViewGroup).getChildAt(it) } }.ifEmpty { null }
    }.flatten().toList()
    /**
     * Returns the first view of type T, in that level order, whose text starts with the given
     * prefix; it throws NoSuchElementException if no view matches.
     */
    private inline fun <reified T : TextView> Dialog.find(text: String = ""): T =
        all().filterIsInstance<T>().first { it.text.startsWith(text) }

    /** A fresh cloud user, logged in as the login screen leaves it. */
    private fun register(): String {
        // "u" plus at most eight digits keeps names short while making clashes between runs
        // unlikely.
        val user = "u" + System.nanoTime() % 100_000_000
        // Stores the token and user name from registration, so the main screen treats this user as
        // logged in.
        TokenManager.setToken(runBlocking { ApiClient.service.register(RegisterRequest(user, "pass1")) }.token)
        TokenManager.setUsername(user)
        return user
    }

    @Test
    fun connectionCheckReachesTheApiAndTheBrokerPort() {
        rig = MainScreenRig()
        settings()
        val appStatus = view<TextView>(R.id.tvConnectionAppStatus)
        val brokerStatus = view<TextView>(R.id.tvConnectionMqttStatus)
        click(R.id.btnConnectionCheck)
        val ok = app.getString(R.string.connection_check_ok)
        // The check button is disabled while checking; it is enabled again once both results are
        // in.
        rig.idleUntil("both checked") { view<Button>(R.id.btnConnectionCheck).isEnabled }
        assertEquals(listOf(ok, ok), listOf(appStatus.text.toString(), brokerStatus.text.toString()))
        // A session the server no longer knows fails the API check; the port check still passes.
        TokenManager.setToken("stale")
        // The same status views are reused, so the second check overwrites the first results.
        click(R.id.btnConnectionCheck)
        rig.idleUntil("checked again") { view<Button>(R.id.btnConnectionCheck).isEnabled }
        assertEquals(listOf(app.getString(R.string.connection_check_fail), ok), listOf(appStatus.text.toString(), brokerStatus.text.toString()))
    }

    @Test
    fun newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        rig = MainScreenRig()
        settings()
        val status = view<TextView>(R.id.tvAppUpdateStatus)
        click(R.id.btnCheckAppUpdate)
        // The status line names the version offered by the update service.
        rig.idleUntil("update offered") { status.text.toString() == "Доступна версия 1.0.69" }
        // find throws if no text starts with these two version lines, so this call is itself the
        // assertion.
        rig.latestDialog().find<TextView>("Текущая версия: 1.0.68\nНовая версия: 1.0.69")
        positive()

        // DownloadManager's part: fetch the file to the requested place and report success.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Starting the download is asynchronous, so the test waits until the request reaches
        // DownloadManager.
        rig.idleUntil("download enqueued") { downloads.requestCount == 1 }
        // Probes the first few request ids, since the id given to the request is not fixed here;
        // firstNotNullOf throws if none exists.
        val request = shadowOf((0L..2L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals("https://updates.example/api/public/app/download?version=1.0.69", request.uri.toString())
        // Fetches the same address so that the file holds what the service really serves.
        val apk = URL(request.uri.toString()).readBytes()
        val file = File(request.destination.path!!).apply { writeBytes(apk) }
        // Marks the download finished, which lets the app move on to installing.
        request.status = DownloadManager.STATUS_SUCCESSFUL

        // Installing from the app is not allowed yet: the user is sent to grant it and comes back.
        rig.idleUntil("install permission asked") { rig.latestDialog().all().any { (it as? TextView)?.text?.toString() == "Разрешение на установку" } }
        // Accepting sends the user to the system screen that grants permission to install unknown
        // apps.
        positive()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rig.activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for the user coming back from that screen, after which the
        // install intent is started.
        rig.controller.pause().resume()
        val install = shadowOf(rig.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The installer reads the downloaded file through the app's FileProvider.
        assertEquals("content://com.example.relebot.fileprovider/app_update_downloads/${file.name}", install.data.toString())
        // The downloaded file sits in the app's own external Downloads directory.
        assertEquals(file.parentFile, app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
    }

    @Test
    fun accountRenamedPasswordChangedAndDeletedForGood() {
        rig = MainScreenRig()
        val user = register()
        settings()
        click(R.id.btnRenameUser)
        val rename = rig.latestDialog()
        // The rename dialog's only text field is filled in with the current name.
        val name = rename.find<EditText>()
        assertEquals(user, name.text.toString())
        name.setText(" ")
        // A blank name is refused locally with an error on the field, and the dialog stays open.
        positive()
        assertEquals("Введите имя", name.error?.toString())
        name.setText("$user-new")
        positive()
        rig.idleUntil("renamed") { !rename.isShowing }
        assertEquals("$user-new", TokenManager.getUsername())
        // The server accepts the new name with the old password.
        assertEquals(200, loginCode("$user-new", "pass1"))

        settings()
        click(R.id.btnChangePassword)
        type(R.id.etOldPassword, "wrong1")
        type(R.id.etNewPassword, "pass2")
        type(R.id.etConfirmPassword, "pass2")
        click(R.id.btnSavePassword)
        // A wrong old password shows tvError and leaves the dialog open.
        rig.idleUntil("wrong old password refused") { view<TextView>(R.id.tvError).visibility == View.VISIBLE }
        // After the refusal, the old password still works.
        assertEquals(200, loginCode("$user-new", "pass1"))
        val change = rig.latestDialog()
        // Only the old password is retyped; the new and confirm fields keep "pass2".
        type(R.id.etOldPassword, "pass1")
        click(R.id.btnSavePassword)
        rig.idleUntil("password changed") { !change.isShowing }
        // After the change, the old password gets 401 and the new one 200.
        assertEquals(listOf(401, 200), listOf(loginCode("$user-new", "pass1"), loginCode("$user-new", "pass2")))

        settings()
        click(R.id.btnHardDeleteAccount)
        // A partial word is refused before anything is sent, and the account still exists at this
        // point.
        type(R.id.etConfirmText, "удали")
        click(R.id.btnDelete)
        assertEquals("Для подтверждения введите УДАЛИТЬ", view<TextView>(R.id.tvError).text.toString())
        // Lower-case text is accepted even though the message asks for upper case.
        type(R.id.etConfirmText, "удалить")
        click(R.id.btnDelete)
        // peek leaves the intent in place for the assertion below, which takes it with
        // nextStartedActivity.
        rig.idleUntil("sent to the login screen") { shadowOf(rig.activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(rig.activity).nextStartedActivity.component?.className)
        assertFalse(TokenManager.isLoggedIn())
        // Once deleted, the account no longer logs in.
        assertEquals(401, loginCode("$user-new", "pass2"))
    }

    @Test
    fun accountDeactivatedFromTheSettingsIsRestoredAtTheLoginScreen() {
        rig = MainScreenRig()
        val user = register()
        settings()
        click(R.id.btnSoftDeleteAccount)
        // The first tap opens the deactivation dialog, and the second one confirms.
        click(R.id.btnDeactivate)
        rig.idleUntil("sent to the login screen") { shadowOf(rig.activity).peekNextStartedActivity() != null }
        // A deactivated account gets 403 rather than 401.
        assertEquals(403, loginCode(user, "pass1"))

        // Starts the login screen from the very intent the main screen sent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(rig.activity).nextStartedActivity).setup()
        try {
            login.get().findViewById<EditText>(R.id.etUsername).setText(user)
            login.get().findViewById<EditText>(R.id.etPassword).setText("pass1")
            tap(login.get().findViewById(R.id.btnLogin))
            // The first dialog about the deactivated account contains llPeriodInfo.
            rig.idleUntil("told it is deactivated") { rig.latestDialog().findViewById<View>(R.id.llPeriodInfo) != null }
            click(R.id.btnRestore)
            // The confirmation dialog has no llPeriodInfo but reuses the btnRestore id, so the
            // same click confirms.
            rig.idleUntil("asked to confirm") { rig.latestDialog().findViewById<View>(R.id.llPeriodInfo) == null }
            click(R.id.btnRestore)
            rig.idleUntil("back to the main screen") { shadowOf(login.get()).peekNextStartedActivity() != null }
            assertEquals(MainActivity::class.java.name, shadowOf(login.get()).nextStartedActivity.component?.className)
            assertEquals(200, loginCode(user, "pass1"))
        } finally {
            // Tears down the login activity even when an assertion above fails.
            login.pause().stop().destroy()
        }
    }

    @Test
    fun accountDevicesListedAndOneDeletedFromTheCloud() {
        rig = MainScreenRig(loggedIn = true)
        // Both cloud devices must be listed before the settings dialog is opened.
        rig.idleUntil("cloud devices listed") { rig.activity.deviceAdapter.items.count { it.isApi } == 2 }
        settings()
        click(R.id.btnAccountDevices)
        val rows = view<LinearLayout>(R.id.accountDevicesList)
        fun names() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvAccountDeviceName).text.toString() }
        rig.idleUntil("rows") { rows.childCount == 2 }
        assertEquals(listOf("Relay-Hall", "Relay-Garage"), names())
        // Deletes the second row, Relay-Garage, after the confirmation dialog is accepted.
        tap(rows.getChildAt(1).findViewById(R.id.btnDeleteAccountDevice))
        positive()
        rig.idleUntil("list reloaded") { names() == listOf("Relay-Hall") }
        val bearer = TokenManager.getBearerToken()!!
        // The server and the main screen's list both drop the device, leaving only
        // Relay-Hall-0A02.
        assertEquals(listOf("Relay-Hall-0A02"), runBlocking { ApiClient.service.getDevices(bearer) }.devices!!.map { it.device_id })
        assertEquals(listOf("Relay-Hall-0A02"), rig.activity.deviceAdapter.items.filter { it.isApi }.map { it.apiDeviceId })
    }

    @Test
    fun accessGrantedEditedAndRevoked() {
        rig = MainScreenRig(loggedIn = true)
        val owner = TokenManager.getBearerToken()!!
        // The guest account must exist before the owner can grant it access.
        runBlocking { ApiClient.service.register(RegisterRequest("guest7", "pass1")) }
        // Flattens each user's grants into (grant, username) pairs; !! fails the test if the
        // server leaves out a role or perms.
        fun shares() = runBlocking { ApiClient.service.getShares(owner) }.users.orEmpty()
            .flatMap { u -> u.devices.map { ShareGrant(it.device_id, it.role!!, it.perms!!) to u.username } }
        rig.idleUntil("cloud devices listed") { rig.activity.deviceAdapter.items.count { it.isApi } == 2 }
        settings()
        tap(rig.latestDialog().find<Button>("Доступ к устройствам"))
        // The empty state text shows that loading finished.
        rig.idleUntil("list loaded") { rig.latestDialog().all().any { (it as? TextView)?.text?.startsWith("Пока никого") == true } }
        tap(rig.latestDialog().find<Button>("Добавить пользователя"))
        val form = rig.latestDialog()
        form.find<EditText>().setText("guest7")
        tap(form.find<Button>("Сохранить"))
        // Saving with no device checked only shows a toast, and nothing is granted.
        assertEquals("Отметьте хотя бы одно устройство", ShadowToast.getTextOfLatestToast())
        tap(form.find<CheckBox>("Relay-Hall"))
        tap(form.find<RadioButton>("Семья"))
        tap(form.find<Button>("Сохранить"))
        rig.idleUntil("granted") { shares().isNotEmpty() }
        // The family role is stored with perms 0x047F on the checked device only.
        assertEquals(listOf(ShareGrant("Relay-Hall-0A02", "family", 0x047F) to "guest7"), shares())

        /** Opens the user's form from the list and waits until the cloud's shares filled it in. */
        fun openUser(): Dialog {
            rig.idleUntil("list shows the user") { rig.latestDialog().all().any { (it as? Button)?.text?.toString() == "Настроить" } }
            tap(rig.latestDialog().find<Button>("Настроить"))
            return rig.latestDialog().also { f -> rig.idleUntil("form filled from the cloud") { f.find<CheckBox>("Relay-Hall").isChecked } }
        }
        // Admin keeps the bits that have no checkbox.
        val admin = openUser()
        tap(admin.find<RadioButton>("Админ"))
        tap(admin.find<Button>("Сохранить"))
        rig.idleUntil("made admin") { shares().single().first.role == "admin" }
        // Switching to admin raises perms to 0x07FF.
        assertEquals(listOf(ShareGrant("Relay-Hall-0A02", "admin", 0x07FF) to "guest7"), shares())

        val edit = openUser()
        // Checking Relay-Garage adds a second grant, and the guest role sets perms to 0 on both.
        tap(edit.find<CheckBox>("Relay-Garage"))
        tap(edit.find<RadioButton>("Гость"))
        tap(edit.find<Button>("Сохранить"))
        rig.idleUntil("edited") { shares().size == 2 }
        // Compared as sets because the server's order is not fixed.
        assertEquals(setOf("Relay-Hall-0A02", "Relay-Garage-0A03").map { ShareGrant(it, "guest", 0) to "guest7" }.toSet(), shares().toSet())

        tap(openUser().find<Button>("Убрать доступ"))
        // Removing access clears every grant of this user.
        rig.idleUntil("revoked") { shares().isEmpty() }
    }
}
