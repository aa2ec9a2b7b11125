/*
 * Runs LoginActivity against the real ApiClient and TokenManager, so each outcome comes from a
 * server answer. setUp clears any stored token and builds a fresh activity; a test fills the name
 * and password fields, clicks login or register and waits with the shared idleUntil for an error
 * text, a dialog or the start of MainActivity. Success is read back from TokenManager's username
 * and logged-in state.
 */
package com.example.relebot.ui.login

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.relebot.LoginActivity
import com.example.relebot.MainActivity
import com.example.relebot.R
import com.example.relebot.api.ApiClient
import com.example.relebot.api.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity
    /**
     * Looked up on each read because the deactivated-account test replaces activity.
     */
    private val error get() = activity.findViewById<TextView>(R.id.tvError)

    @Before
    fun setUp() {
        // Init before logout and before the activity, so no token from an earlier test carries
        // over.
        TokenManager.init(RuntimeEnvironment.getApplication())
        TokenManager.logout()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** The shared wait, with 15 s for this class. */
    private fun idleUntil(what: String, cond: () -> Boolean) = com.example.relebot.idleUntil(what, 15_000, cond)

    private fun submit(user: String, password: String, button: Int = R.id.btnLogin) {
        activity.findViewById<EditText>(R.id.etUsername).setText(user)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(button).performClick()
    }

    /**
     * Peeks without consuming, so repeated checks inside idleUntil see the same start.
     */
    private fun startedMain() = shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    @Test
    fun emptyFieldAndRefusedLoginShowTheirErrorsAndKeepNoToken() {
        // An empty password is refused before any request, so the text is checked without waiting.
        submit("demo", "")
        assertEquals("Введите имя пользователя и пароль", error.text.toString())
        submit("demo", "wrong")
        idleUntil("refusal shown") { error.text.startsWith("Неверное") }
        assertNull(TokenManager.getToken())
        // Registering the existing name "demo" is refused, and no main screen opens.
        submit("demo", "demo1234", R.id.btnRegister)
        idleUntil("taken name refused") { error.text.startsWith("Ошибка регистрации") }
        assertFalse(startedMain())
    }

    @Test
    fun loginKeepsTokenAndUserThenOpensMain() {
        submit("demo", "demo1234")
        idleUntil("main opened") { startedMain() }
        assertEquals("demo", TokenManager.getUsername())
        assertEquals(true, TokenManager.isLoggedIn())
    }

    @Test
    fun deactivatedAccountIsToldSoAndRestored() {
        // nanoTime makes the name unique, so registration succeeds on every run.
        val user = "login${System.nanoTime()}"
        submit(user, "pw1234", R.id.btnRegister)
        idleUntil("registered") { startedMain() }
        // Consumes the MainActivity start from registration so the final startedMain check needs a
        // new one.
        shadowOf(activity).nextStartedActivity
        // Soft-deletes the account with the current bearer, then forgets the token so the next
        // login starts clean.
        runBlocking { ApiClient.service.softDeleteUser(TokenManager.getBearerToken()!!) }
        TokenManager.logout()

        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(user, "pw1234")
        // The deactivated dialog is recognised by llPeriodInfo; both it and the following restore
        // dialog have a btnRestore, tapped once each.
        idleUntil("deactivated dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.llPeriodInfo) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btnRestore)!!.performClick()
        idleUntil("restore dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnCancel) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btnRestore)!!.performClick()
        idleUntil("restored and main opened") { startedMain() }
        assertEquals(user, TokenManager.getUsername())
        assertEquals(true, TokenManager.isLoggedIn())
    }
}
