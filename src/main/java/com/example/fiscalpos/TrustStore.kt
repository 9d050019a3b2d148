/*
 * Keeps a single TrustedAccount in encrypted shared preferences, with one key per field, so
 * remembering another account overwrites the previous one. read rebuilds the account from those
 * keys, and the admin and waiter checks are built on it. clear wipes every stored value.
 */
package com.example.fiscalpos

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TrustStore(context: Context) {
    /**
     * The preferences are built on first access, so the master key and encrypted file are only
     * created once the store is first used.
     */
    private val prefs: SharedPreferences by lazy {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(context, "fiscal_trust_secure", key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }
    fun remember(account: TrustedAccount) { prefs.edit().putString(KEY_TYPE, account.type).putString(KEY_NAME, account.displayName).putString(KEY_TRUST, account.deviceTrust).putString(KEY_USERNAME, account.username).putString(KEY_PASSWORD, account.password).putString(KEY_TENANT, account.tenantToken).putString(KEY_PIN, account.pin).apply() }
    /**
     * A missing trust value means nothing has been remembered and yields null. Any other missing
     * field becomes an empty string.
     */
    fun read(): TrustedAccount? { val trust = prefs.getString(KEY_TRUST, null) ?: return null; return TrustedAccount(prefs.getString(KEY_TYPE, "") ?: "", prefs.getString(KEY_NAME, "") ?: "", trust, prefs.getString(KEY_USERNAME, "") ?: "", prefs.getString(KEY_PASSWORD, "") ?: "", prefs.getString(KEY_TENANT, "") ?: "", prefs.getString(KEY_PIN, "") ?: "") }
    fun hasAdmin(): Boolean = read()?.type == "admin"
    /**
     * Comparing with == true turns a null read into false.
     */
    fun hasWaiter(tenantToken: String): Boolean = read()?.let { it.type == "waiter" && it.tenantToken == tenantToken } == true
    fun clear() = prefs.edit().clear().apply()
    companion object { private const val KEY_TYPE="type"; private const val KEY_NAME="name"; private const val KEY_TRUST="trust"; private const val KEY_USERNAME="username"; private const val KEY_PASSWORD="password"; private const val KEY_TENANT="tenant"; private const val KEY_PIN="pin" }
}
