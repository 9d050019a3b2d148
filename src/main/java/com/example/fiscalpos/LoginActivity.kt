/*
 * Runs the point-of-sale login screen. On start it looks for a tenant token on the local network,
 * then shows a waiter PIN pad if it finds one and an admin username and password form if it does
 * not. Each login path (PIN, credentials, or a biometric prompt that reuses a stored trusted
 * account) first records a PendingLogin, then calls AuthApi inside the main-thread scope and
 * routes the result through handleLoginResult. When the server asks for a one-time code, verifyOtp
 * uses that PendingLogin to finish and may remember the device for biometric login. A successful
 * login saves a one-day session and opens MainActivity, and showingAdmin decides which form shows
 * errors.
 */
package com.example.fiscalpos

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Runs on the main dispatcher, so views can be updated right after suspend calls.
     * SupervisorJob keeps one failed launch from cancelling the others, and onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val authApi = AuthApi()
    private val lanClient = LanTokenClient()
    private lateinit var sessionStore: SessionStore
    private lateinit var settingsStore: AppSettingsStore
    private lateinit var trustStore: TrustStore

    private lateinit var waiterForm: View
    private lateinit var adminForm: View
    private lateinit var progress: View
    private lateinit var progressText: TextView
    private lateinit var pinDisplay: TextView
    private lateinit var waiterError: TextView
    private lateinit var adminError: TextView
    private lateinit var adminUsername: EditText
    private lateinit var adminPassword: EditText
    private lateinit var toWaiterButton: View
    private lateinit var waiterBiometricButton: MaterialButton
    private lateinit var adminBiometricButton: MaterialButton

    private val pin = StringBuilder()
    /**
     * Stays empty when no host with a token was found on the LAN, and is passed unchanged to
     * trustStore.hasWaiter and waiterLogin.
     */
    private var tenantToken: String = ""
    /**
     * Tracks which form is visible; showFormError and maybeAutoBiometric branch on it.
     */
    private var showingAdmin = false
    /**
     * Set before every login request, so onLoginSuccess can read the login type and verifyOtp can
     * rebuild the account after an OTP challenge. A failed login does not clear it.
     */
    private var pendingLogin: PendingLogin? = null
    /**
     * Set only when the automatic prompt actually launches, so it appears at most once per
     * activity instance and never on a device without strong biometrics.
     */
    private var autoBiometricTried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while the login screen is showing, including during network
        // discovery.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_login)

        sessionStore = SessionStore(this)
        settingsStore = AppSettingsStore(this)
        trustStore = TrustStore(this)

        waiterForm = findViewById(R.id.waiterForm)
        adminForm = findViewById(R.id.adminForm)
        progress = findViewById(R.id.loginProgress)
        progressText = findViewById(R.id.loginProgressText)
        pinDisplay = findViewById(R.id.pinDisplay)
        waiterError = findViewById(R.id.waiterError)
        adminError = findViewById(R.id.adminError)
        adminUsername = findViewById(R.id.adminUsername)
        adminPassword = findViewById(R.id.adminPassword)
        toWaiterButton = findViewById(R.id.toWaiterButton)
        waiterBiometricButton = findViewById(R.id.waiterBiometricButton)
        adminBiometricButton = findViewById(R.id.adminBiometricButton)

        // The numpad listeners are attached before discovery starts, so the keys work as soon as
        // the waiter form appears.
        configureNumpad()

        findViewById<View>(R.id.toAdminButton).setOnClickListener { showAdminForm(canGoBack = true) }
        toWaiterButton.setOnClickListener { showWaiterForm() }
        findViewById<MaterialButton>(R.id.adminLoginButton).setOnClickListener { submitAdmin() }
        waiterBiometricButton.setOnClickListener { biometricLogin() }
        adminBiometricButton.setOnClickListener { biometricLogin() }

        checkNetworkAndShowLogin()
    }

    override fun onDestroy() {
        // Cancelling first means that in-flight discovery or login coroutines are cancelled rather
        // than resumed after the activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    /** Discover the tenant token directly over the LAN; fall back to admin. */
    private fun checkNetworkAndShowLogin() {
        showProgress(getString(R.string.checking_network))
        scope.launch {
            val found = discoverToken()
            hideProgress()
            // A host that answers with an empty token counts as no host. The admin form then opens
            // without a back button, because waiter login needs a token.
            if (found == null || found.token.isEmpty()) {
                tenantToken = ""
                showAdminForm(canGoBack = false)
            } else {
                tenantToken = found.token
                // Saving the IP lets discoverToken try this host directly next time, before
                // running a full discovery.
                settingsStore.saveLanHostIp(found.ip)
                showWaiterForm()
            }
            // Runs after a form has been chosen, so the trust check matches the visible form.
            maybeAutoBiometric()
        }
    }

    private suspend fun discoverToken(): LanTokenClient.Found? {
        // A blank cached IP skips the direct attempt. If the cached host returns a null or empty
        // token within 1500 ms, the code falls through to lanClient.discover().
        val cached = settingsStore.load().lanHostIp
        if (cached.isNotBlank()) {
            val token = lanClient.fetchToken(cached, timeoutMs = 1500)
            if (!token.isNullOrEmpty()) return LanTokenClient.Found(cached, token)
        }
        return lanClient.discover()
    }

    private fun showWaiterForm() {
        showingAdmin = false
        waiterForm.visibility = View.VISIBLE
        adminForm.visibility = View.GONE
        waiterError.text = ""
        // Clearing the PIN also blanks waiterError through updatePinDisplay.
        clearPin()
        // The waiter biometric button appears only when a waiter account is trusted for the
        // current tenant token.
        val pinTrusted = trustStore.hasWaiter(tenantToken)
        waiterBiometricButton.visibility = if (pinTrusted) View.VISIBLE else View.GONE
    }

    private fun showAdminForm(canGoBack: Boolean) {
        showingAdmin = true
        waiterForm.visibility = View.GONE
        adminForm.visibility = View.VISIBLE
        adminError.text = ""
        // canGoBack is false when no tenant token was found, so the admin cannot go back to a
        // waiter form that has no token.
        toWaiterButton.visibility = if (canGoBack) View.VISIBLE else View.GONE
        adminBiometricButton.visibility = if (trustStore.hasAdmin()) View.VISIBLE else View.GONE
    }

    /** Pop the biometric prompt once automatically when something is trusted. */
    private fun maybeAutoBiometric() {
        if (autoBiometricTried) return
        // Checks trust for the visible form only, so an admin trust never opens the prompt while
        // the waiter form is shown.
        val hasTrust = if (showingAdmin) trustStore.hasAdmin() else trustStore.hasWaiter(tenantToken)
        if (!hasTrust) return
        if (biometricAvailable()) {
            autoBiometricTried = true
            biometricLogin()
        }
    }

    private fun configureNumpad() {
        val keys = listOf(
            R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9
        )
        // Appends the pressed button's label, so each digit comes from the layout text. Once
        // MAX_PIN digits are entered, further presses are ignored; for example, a ninth press does
        // nothing.
        val digitClick = View.OnClickListener { view ->
            if (pin.length < MAX_PIN) {
                pin.append((view as MaterialButton).text)
                updatePinDisplay()
            }
        }
        keys.forEach { findViewById<MaterialButton>(it).setOnClickListener(digitClick) }
        // Pressing backspace with an empty PIN does nothing.
        findViewById<MaterialButton>(R.id.keyBack).setOnClickListener {
            if (pin.isNotEmpty()) {
                pin.deleteCharAt(pin.length - 1)
                updatePinDisplay()
            }
        }
        findViewById<MaterialButton>(R.id.keyEnter).setOnClickListener { submitWaiter() }
    }

    private fun updatePinDisplay() {
        // Shows one dot per digit (four digits show four dots) and clears any error, since the
        // user is typing again.
        pinDisplay.text = "●".repeat(pin.length)
        waiterError.text = ""
    }

    private fun clearPin() {
        pin.clear()
        updatePinDisplay()
    }

    private fun submitWaiter() {
        val enteredPin = pin.toString()
        // Only an empty PIN is rejected here; the length is limited only by the MAX_PIN cap on
        // input.
        if (enteredPin.isBlank()) {
            waiterError.text = getString(R.string.pin_required)
            return
        }
        // Saved before the request so an OTP challenge can reuse this tenant token and PIN later.
        pendingLogin = PendingLogin(type = "waiter", tenantToken = tenantToken, pin = enteredPin)
        showProgress(getString(R.string.logging_in))
        scope.launch { handleLoginResult(authApi.waiterLogin(tenantToken, enteredPin, deviceTrust = null)) }
    }

    private fun submitAdmin() {
        // The username is trimmed but the password is used as typed, so leading or trailing spaces
        // stay part of it.
        val username = adminUsername.text?.toString()?.trim().orEmpty()
        val password = adminPassword.text?.toString().orEmpty()
        if (username.isBlank() || password.isBlank()) {
            adminError.text = getString(R.string.credentials_required)
            return
        }
        pendingLogin = PendingLogin(type = "admin", username = username, password = password)
        showProgress(getString(R.string.logging_in))
        scope.launch { handleLoginResult(authApi.adminLogin(username, password, deviceTrust = null)) }
    }

    private fun biometricLogin() {
        // Both early exits show the same message in the visible form's error field, and on the
        // waiter form they also clear the PIN.
        if (!biometricAvailable()) {
            showFormError(getString(R.string.biometric_unavailable))
            return
        }
        // The trusted account is read before the prompt opens and captured by the callback, so a
        // successful scan logs in with this snapshot.
        val trusted = trustStore.read() ?: run {
            showFormError(getString(R.string.biometric_unavailable))
            return
        }
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    loginWithTrust(trusted)
                }

                // A cancelled or failed prompt leaves the form as it is.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_name))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setNegativeButtonText(getString(R.string.biometric_cancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info)
    }

    /** Log in with the saved device-trust credentials after biometric success. */
    private fun loginWithTrust(account: TrustedAccount) {
        // Rebuilds PendingLogin from the stored account, so onLoginSuccess records the right type
        // and an OTP step can reuse the account.
        pendingLogin = if (account.type == "admin") {
            PendingLogin(type = "admin", username = account.username, password = account.password)
        } else {
            PendingLogin(type = "waiter", tenantToken = account.tenantToken, pin = account.pin)
        }
        showProgress(getString(R.string.logging_in))
        scope.launch {
            // Any type other than "admin" is sent as a waiter login.
            val result = if (account.type == "admin") {
                authApi.adminLogin(account.username, account.password, deviceTrust = account.deviceTrust)
            } else {
                authApi.waiterLogin(account.tenantToken, account.pin, deviceTrust = account.deviceTrust)
            }
            handleLoginResult(result)
        }
    }

    /**
     * On success the progress view stays visible because the activity is about to close; the other
     * outcomes hide it.
     */
    fun handleLoginResult(result: LoginResult) {
        when (result) {
            is LoginResult.Success -> onLoginSuccess(result.sessionUrl, result.displayName)
            is LoginResult.OtpRequired -> {
                hideProgress()
                presentOtp(result.challengeId, result.toMasked)
            }
            is LoginResult.Failure -> {
                hideProgress()
                showFormError(result.message)
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Cancel closes it without verifying and
     * leaves the form as it was, with progress already hidden.
     */
    private fun presentOtp(challengeId: String, masked: String) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.otp_hint)
            setPadding(48, 32, 48, 16)
        }
        // A non-blank masked destination is appended in parentheses after the message; a blank one
        // adds nothing.
        val target = if (masked.isNotBlank()) " ($masked)" else ""
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.otp_title)
            .setMessage(getString(R.string.otp_message) + target)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(R.string.otp_confirm) { _, _ ->
                verifyOtp(challengeId, input.text?.toString()?.trim().orEmpty())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun verifyOtp(challengeId: String, code: String) {
        // With no pending login, the entered code is dropped without a message.
        val pending = pendingLogin ?: return
        showProgress(getString(R.string.logging_in))
        scope.launch {
            // Asks the server to remember the device only when strong biometrics are available,
            // since the stored trust is used only by the biometric path.
            val canBio = biometricAvailable()
            val result = authApi.verifyOtp(
                challengeId = challengeId,
                code = code,
                rememberDevice = canBio,
                deviceLabel = Build.MODEL,
                tenantToken = if (pending.type == "waiter") pending.tenantToken else null
            )
            hideProgress()
            when (result) {
                is OtpResult.Success -> {
                    // The account is stored only if biometrics were available and the server
                    // returned a non-blank trust value. Otherwise the login still succeeds without
                    // remembering the device.
                    if (canBio && result.deviceTrust.isNotBlank()) {
                        trustStore.remember(
                            TrustedAccount(
                                type = pending.type,
                                displayName = result.displayName,
                                deviceTrust = result.deviceTrust,
                                username = pending.username,
                                password = pending.password,
                                tenantToken = pending.tenantToken,
                                pin = pending.pin
                            )
                        )
                    }
                    onLoginSuccess(result.sessionUrl, result.displayName)
                }
                is OtpResult.Failure -> {
                    showFormError(result.message)
                    // A blocked challenge is not reopened. Otherwise the dialog is shown again
                    // with the same challenge id but without the masked destination.
                    if (!result.blocked) presentOtp(challengeId, masked = "")
                }
            }
        }
    }

    private fun onLoginSuccess(sessionUrl: String, displayName: String) {
        // Falls back to an empty type when no pending login was recorded.
        val type = pendingLogin?.type.orEmpty()
        sessionStore.save(
            StoredSession(
                loginType = type,
                displayName = displayName,
                sessionUrl = sessionUrl,
                expiresAtMillis = System.currentTimeMillis() + 86_400_000L
            )
        )
        goToMain()
    }

    private fun biometricAvailable(): Boolean {
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
        return BiometricManager.from(this).canAuthenticate(authenticators) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showFormError(message: String) {
        // On the waiter form, an error also wipes the entered PIN.
        if (showingAdmin) adminError.text = message else {
            waiterError.text = message
            clearPin()
        }
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen from the back stack, so pressing back in MainActivity does
        // not return to login.
        finish()
    }

    private fun showProgress(text: String) {
        progressText.text = text
        progress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progress.visibility = View.GONE
    }

    /**
     * Fields that do not apply to the login type stay empty strings; for example, an admin entry
     * has a blank tenantToken and pin.
     */
    private data class PendingLogin(
        val type: String,
        val username: String = "",
        val password: String = "",
        val tenantToken: String = "",
        val pin: String = ""
    )

    companion object {
        /**
         * Upper limit on PIN digits enforced by the numpad listener.
         */
        private const val MAX_PIN = 8
    }
}
