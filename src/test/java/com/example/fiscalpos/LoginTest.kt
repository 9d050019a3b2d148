/*
 * Robolectric tests of the login screen against local servers: a SignInServer with one admin
 * account and one tenant-token-to-PIN pair, and, when a test asks for it, a PairingServer that
 * answers LAN pairing for a token. Before each test the sign-in server starts and the LAN host IP
 * is stored as loopback, so pairing is looked for there; after each test both servers stop. The
 * helpers open the screen and wait for its progress view to go away, fill the admin form, and
 * answer the one-time-code dialog with the code the server recorded as sent.
 */
package com.example.fiscalpos

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val signIn = SignInServer(mapOf("boss" to "s3cret"), mapOf(TOKEN to "4321"))
    /**
     * Null when a test runs without LAN pairing; set back to null after a manual stop so tearDown
     * does not stop it twice.
     */
    private var pairing: PairingServer? = null

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        signIn.start()
        AppSettingsStore(app).saveLanHostIp("127.0.0.1")
    }

    @After
    fun tearDown() {
        signIn.stop()
        pairing?.stop()
    }

    private fun openLogin(lanToken: String? = null): LoginActivity {
        // Without a token no pairing server runs, so the screen falls back to the admin form.
        pairing = lanToken?.let { PairingServer(it).apply { start() } }
        checkNoSiteLocalAddress()
        val login = launch(Intent(app, LoginActivity::class.java)) as LoginActivity
        login.settle()
        return login
    }

    private fun LoginActivity.settle() = waitFor { view(R.id.loginProgress).visibility == View.GONE }

    private fun Activity.view(id: Int): View = findViewById(id)

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun LoginActivity.loginAsAdmin(password: String = "s3cret") {
        findViewById<EditText>(R.id.adminUsername).setText("boss")
        findViewById<EditText>(R.id.adminPassword).setText(password)
        view(R.id.adminLoginButton).performClick()
    }

    /** Waits for the one-time code dialog, types [code] and confirms. */
    private fun answerOtp(code: String) {
        waitFor { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.find(EditText::class.java).setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Peeks at the next started activity without consuming it, so the check can be polled
     * repeatedly.
     */
    private fun startedMain(activity: Activity): Boolean =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    @Test
    fun lanTokenFoundShowsWaiterFormElseAdminFormWithoutWayBack() {
        val waiter = openLogin(lanToken = TOKEN)
        assertEquals(View.VISIBLE, waiter.view(R.id.waiterForm).visibility)
        assertEquals(View.GONE, waiter.view(R.id.adminForm).visibility)
        assertEquals("127.0.0.1", AppSettingsStore(app).load().lanHostIp)
        pairing!!.stop()
        pairing = null

        val admin = openLogin()
        assertEquals(View.VISIBLE, admin.view(R.id.adminForm).visibility)
        // Once pairing fails there is no button leading back to the waiter form.
        assertEquals(View.GONE, admin.view(R.id.toWaiterButton).visibility)
    }

    @Test
    fun waiterPinFromNumpadLogsInThroughOneTimeCodeAndKeepsTrust() {
        val login = openLogin(lanToken = TOKEN)
        login.view(R.id.keyEnter).performClick()
        assertEquals(app.getString(R.string.pin_required), login.text(R.id.waiterError))

        // Types 4, 3, 2, 9, removes the 9 and types 1, giving 4321, the PIN the sign-in server
        // holds for TOKEN; the display shows one dot per digit.
        listOf(R.id.key4, R.id.key3, R.id.key2, R.id.key9, R.id.keyBack, R.id.key1).forEach { login.view(it).performClick() }
        assertEquals("●●●●", login.text(R.id.pinDisplay))
        login.view(R.id.keyEnter).performClick()
        answerOtp(waitForCode())
        waitFor { startedMain(login) }

        val session = SessionStore(app).load()!!
        assertEquals("waiter", session.loginType)
        assertEquals("Ofisiant", session.displayName)
        assertTrue(TrustStore(app).hasWaiter(TOKEN))
    }

    /**
     * Waits until at least count codes were sent and returns the newest, so a test can wait for a
     * second code by passing 2.
     */
    private fun waitForCode(count: Int = 1): String {
        waitFor { signIn.sentCodes.size >= count }
        return signIn.sentCodes.last()
    }

    @Test
    fun adminLoginShowsBlankWrongAndNetworkErrors() {
        val login = openLogin()
        login.view(R.id.adminLoginButton).performClick()
        assertEquals(app.getString(R.string.credentials_required), login.text(R.id.adminError))

        login.loginAsAdmin(password = "wrong")
        login.settle()
        assertEquals("İstifadəçi məlumatları yanlışdır.", login.text(R.id.adminError))

        // With the sign-in server down, the same valid login must show the network error.
        signIn.stop()
        login.loginAsAdmin()
        login.settle()
        assertEquals("Şəbəkə xətası. Yenidən cəhd edin.", login.text(R.id.adminError))
    }

    @Test
    fun wrongOneTimeCodeAsksAgainUntilBlocked() {
        val login = openLogin()
        login.loginAsAdmin()
        val code = waitForCode()
        // Each try uses a code sure to differ from the real one: all zeros, or all ones if the
        // real code is all zeros.
        repeat(3) { attempt ->
            answerOtp(if (code == "000000") "111111" else "000000")
            waitFor { login.text(R.id.adminError) == "Kod yanlışdır." && login.view(R.id.loginProgress).visibility == View.GONE }
            // Cleared so the next wait cannot pass on the previous attempt's message.
            login.findViewById<TextView>(R.id.adminError).text = ""
            // After the first two wrong codes the dialog is still up for another try; after the
            // third it is closed and no session is stored.
            assertEquals(attempt < 2, ShadowDialog.getLatestDialog().isShowing)
        }
        assertNull(SessionStore(app).load())
    }

    @Test
    fun biometricLoginUsesKeptAccountWithoutOneTimeCode() {
        openLogin().loginAsAdmin()
        answerOtp(waitForCode())
        waitFor { TrustStore(app).hasAdmin() }

        // Resets the prompt shadow so the prompt found next belongs to the newly opened screen.
        ShadowBiometricPrompt.reset()
        val login = openLogin()
        assertEquals(View.VISIBLE, login.view(R.id.adminBiometricButton).visibility)
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { startedMain(login) }
        // Still one code, so the biometric login did not ask for a new one.
        assertEquals(1, signIn.sentCodes.size)

        // With biometrics reported unavailable, the button shows an error instead of a prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(false)
        login.view(R.id.adminBiometricButton).performClick()
        assertEquals(app.getString(R.string.biometric_unavailable), login.text(R.id.adminError))
    }

    @Test
    fun authApiParsingRules() = runBlocking {
        signIn.stop()
        var reply = 200 to org.json.JSONObject()
        // The handler reads reply on each request, so reassigning it between calls changes the
        // next answer.
        val server = SignInServer.serveHttps { _, _ -> reply }
        try {
            reply = 200 to org.json.JSONObject("""{"ok":true,"sessionUrl":"https://x/","otp_required":true,"challenge_id":"c1"}""")
            // otp_required with a challenge id wins over a sessionUrl that is also present.
            assertEquals(LoginResult.OtpRequired("c1", ""), AuthApi().adminLogin("a", "b", null))
            reply = 200 to org.json.JSONObject("""{"ok":true}""")
            // ok alone, without a session URL or challenge, is a failure with the fallback
            // message.
            assertEquals(LoginResult.Failure("Giriş alınmadı.", ""), AuthApi().waiterLogin("t", "1", null))
            reply = 423 to org.json.JSONObject("""{"message":"Hesab bağlıdır.","error":"locked"}""")
            // A 423 reply carries both its message and its error code into the failure.
            assertEquals(LoginResult.Failure("Hesab bağlıdır.", "locked"), AuthApi().adminLogin("a", "b", "trust"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun trustStoreKnowsWaiterOnlyForSameTenantToken() {
        val trust = TrustStore(app)
        trust.remember(TrustedAccount("waiter", "Ofisiant", "trust-1", tenantToken = TOKEN, pin = "4321"))
        assertTrue(trust.hasWaiter(TOKEN))
        // Waiter trust is tied to the tenant token and does not count as admin trust.
        assertFalse(trust.hasWaiter("other-tenant"))
        assertFalse(trust.hasAdmin())
    }

    companion object {
        private const val TOKEN = "tenant-1"
    }
}
