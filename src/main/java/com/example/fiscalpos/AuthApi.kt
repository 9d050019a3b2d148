/*
 * Sends admin, waiter and one-time-code login requests as JSON POSTs and turns the replies into
 * result objects. Each public method builds a body, adds optional fields only when present, and
 * calls postJson on the IO dispatcher. Login replies go through parseLogin, which checks for a
 * code challenge before checking for success. A null reply from postJson becomes a network-error
 * failure, and any reply lacking both ok and a non-blank sessionUrl becomes a failure carrying the
 * server message.
 */
package com.example.fiscalpos

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthApi {
    companion object {
        private const val BASE = "https://api.counterdesk.example/api/"
    }

    suspend fun adminLogin(username: String, password: String, deviceTrust: String?): LoginResult {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        // Null or blank trust values are left out rather than sent as empty strings.
        if (!deviceTrust.isNullOrBlank()) body.put("device_trust", deviceTrust)
        return parseLogin(postJson("app/admin-login", body), nameField = "adminName")
    }

    suspend fun waiterLogin(token: String, pin: String, deviceTrust: String?): LoginResult {
        val body = JSONObject()
            .put("token", token)
            .put("pin", pin)
        if (!deviceTrust.isNullOrBlank()) body.put("device_trust", deviceTrust)
        return parseLogin(postJson("app/waiter-login", body), nameField = "waiterName")
    }

    suspend fun verifyOtp(
        challengeId: String,
        code: String,
        rememberDevice: Boolean,
        deviceLabel: String?,
        tenantToken: String?
    ): OtpResult {
        val body = JSONObject()
            .put("challenge_id", challengeId)
            .put("code", code)
        // JSONObject.put with a null value removes the key, so a null label is simply absent from
        // the body.
        if (rememberDevice) body.put("remember_device", true).put("device_label", deviceLabel)
        if (!tenantToken.isNullOrBlank()) body.put("token", tenantToken)
        val json = postJson("app/verify-otp", body)
            ?: return OtpResult.Failure("Şəbəkə xətası. Yenidən cəhd edin.", false)

        val ok = json.optBoolean("ok", false)
        val session = json.optString("sessionUrl")
        // Both conditions are required: ok true with a blank sessionUrl falls through to Failure
        // with the default message.
        if (ok && session.isNotBlank()) {
            // adminName is tried first and waiterName is used only when it is blank.
            val name = json.optString("adminName").ifBlank { json.optString("waiterName") }
            val trust = json.optString("device_trust")
            // optLong returns 86400 when the field is missing or not numeric.
            val expiresIn = json.optLong("expiresIn", 86400L)
            return OtpResult.Success(session, name, trust, expiresIn)
        }
        return OtpResult.Failure(
            message = json.optString("message").ifBlank { "Kod yanlışdır." },
            blocked = json.optBoolean("blocked", false)
        )
    }

    private fun parseLogin(json: JSONObject?, nameField: String): LoginResult {
        if (json == null) return LoginResult.Failure("Şəbəkə xətası. Yenidən cəhd edin.")
        // This check comes before ok, so a reply with otp_required true yields OtpRequired even if
        // ok is also true.
        if (json.optBoolean("otp_required", false)) {
            return LoginResult.OtpRequired(
                challengeId = json.optString("challenge_id"),
                toMasked = json.optString("to_masked")
            )
        }
        val ok = json.optBoolean("ok", false)
        val session = json.optString("sessionUrl")
        if (ok && session.isNotBlank()) {
            val name = json.optString(nameField)
            val expiresIn = json.optLong("expiresIn", 86400L)
            return LoginResult.Success(session, name, expiresIn)
        }
        return LoginResult.Failure(
            message = json.optString("message").ifBlank { "Giriş alınmadı." },
            error = json.optString("error")
        )
    }

    // Returns null when the request fails with an exception; an empty body yields an empty object.
    private suspend fun postJson(path: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(BASE + path)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 12000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream so server messages, blocked and error
            // still reach the parsers; a null errorStream gives empty text and an empty object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Non-JSON text throws here, is caught below and returns null, which callers report as
            // a network error.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: Exception) {
            null
        } finally {
            // Runs after both success and failure, so each call releases its connection.
            conn?.disconnect()
        }
    }
}
