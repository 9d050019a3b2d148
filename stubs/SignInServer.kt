/*
 * Serves JSON over HTTPS on loopback port 443 through serveHttps, which loads the PKCS12 key store
 * named by test.keystore and passes each path and parsed body, blank read as {}, to answer. A
 * matching password or PIN returns a session at once when its device_trust was issued for that
 * account, else opens a challenge whose random six-digit code goes into sentCodes. verify-otp
 * consumes a challenge on the right code, drops it after three wrong ones, and on remember_device
 * issues a trust token.
 */
package com.example.fiscalpos

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt
import org.json.JSONObject

/**
 * Stand-in (stubs/) for the sign-in service behind AuthApi (https://api.counterdesk.example/api/):
 * HTTPS on 127.0.0.1:443 over the test key store, answering admin-login, waiter-login and
 * verify-otp from a table of accounts (admin username to password, tenant token to waiter PIN).
 * Each challenge's one-time code is made at random and kept in sentCodes, as the text messages sent.
 */
class SignInServer(private val admins: Map<String, String>, private val waiters: Map<String, String>) {
    private class Challenge(val account: String, val nameField: String, val name: String, val code: String) {
        var wrongCodes = 0
    }

    private val random = SecureRandom()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val trusts = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    val sentCodes = CopyOnWriteArrayList<String>()

    fun start() {
        server = serveHttps(::answer)
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(path: String, body: JSONObject): Pair<Int, JSONObject> = when (path) {
        "/api/app/admin-login" -> {
            val username = body.optString("username")
            val known = admins[username] != null && admins[username] == body.optString("password")
            login("admin:$username", known, "adminName", username, body)
        }
        "/api/app/waiter-login" -> {
            val token = body.optString("token")
            val known = waiters[token] != null && waiters[token] == body.optString("pin")
            login("waiter:$token", known, "waiterName", "Ofisiant", body)
        }
        "/api/app/verify-otp" -> verifyOtp(body)
        else -> 404 to JSONObject().put("ok", false).put("message", "Not found")
    }

    private fun login(account: String, known: Boolean, nameField: String, name: String, body: JSONObject): Pair<Int, JSONObject> {
        if (!known) {
            return 401 to JSONObject().put("ok", false).put("message", "İstifadəçi məlumatları yanlışdır.").put("error", "invalid_credentials")
        }
        if (trusts[body.optString("device_trust")] == account) return 200 to session(nameField, name)
        val challengeId = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        challenges[challengeId] = Challenge(account, nameField, name, code)
        sentCodes += code
        return 200 to JSONObject().put("otp_required", true).put("challenge_id", challengeId).put("to_masked", "+994 ** *** ** 17")
    }

    private fun verifyOtp(body: JSONObject): Pair<Int, JSONObject> {
        val challenge = challenges[body.optString("challenge_id")]
            ?: return 401 to JSONObject().put("ok", false).put("message", "Kodun vaxtı bitib.").put("blocked", true)
        if (challenge.code != body.optString("code")) {
            challenge.wrongCodes++
            val blocked = challenge.wrongCodes >= MAX_WRONG_CODES
            if (blocked) challenges.remove(body.optString("challenge_id"))
            return 401 to JSONObject().put("ok", false).put("message", "Kod yanlışdır.").put("blocked", blocked)
        }
        challenges.remove(body.optString("challenge_id"))
        val json = session(challenge.nameField, challenge.name)
        if (body.optBoolean("remember_device", false)) {
            val trust = UUID.randomUUID().toString()
            trusts[trust] = challenge.account
            json.put("device_trust", trust)
        }
        return 200 to json
    }

    private fun session(nameField: String, name: String): JSONObject = JSONObject()
        .put("ok", true)
        .put("sessionUrl", "https://app.till-service.example/session/${UUID.randomUUID()}")
        .put(nameField, name)
        .put("expiresIn", 28_800)

    companion object {
        private const val MAX_WRONG_CODES = 3

        /** HTTPS on 127.0.0.1:443 with Conscrypt's TLS and the key store named by -Dtest.keystore. */
        fun serveHttps(answer: (String, JSONObject) -> Pair<Int, JSONObject>): HttpsServer {
            val password = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("test.keystore")).use { keys.load(it, password) }
            val keyManagers = KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers
            val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(keyManagers, null, null) }
            return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { exchange ->
                    val request = exchange.requestBody.bufferedReader().readText()
                    val (status, json) = answer(exchange.requestURI.path, JSONObject(request.ifBlank { "{}" }))
                    val bytes = json.toString().toByteArray(Charsets.UTF_8)
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(status, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                start()
            }
        }
    }
}
