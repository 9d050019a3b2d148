/*
 * Keeps the signed-in session in private SharedPreferences, one key per StoredSession field, and
 * rebuilds it on load. The session URL alone decides whether a session exists: load returns null
 * without it, while each other field falls back to an empty string or zero. save uses apply, so
 * the disk write happens later, but reads through the same preferences in this process already see
 * the new values.
 */
package com.example.fiscalpos

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(session: StoredSession) {
        preferences.edit()
            .putString(KEY_LOGIN_TYPE, session.loginType)
            .putString(KEY_DISPLAY_NAME, session.displayName)
            .putString(KEY_SESSION_URL, session.sessionUrl)
            .putLong(KEY_EXPIRES_AT, session.expiresAtMillis)
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_PIN, session.pin)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_PASSWORD, session.password)
            .apply()
    }

    fun load(): StoredSession? {
        val sessionUrl = preferences.getString(KEY_SESSION_URL, null) ?: return null
        return StoredSession(
            loginType = preferences.getString(KEY_LOGIN_TYPE, "").orEmpty(),
            displayName = preferences.getString(KEY_DISPLAY_NAME, "").orEmpty(),
            sessionUrl = sessionUrl,
            expiresAtMillis = preferences.getLong(KEY_EXPIRES_AT, 0L),
            token = preferences.getString(KEY_TOKEN, "").orEmpty(),
            pin = preferences.getString(KEY_PIN, "").orEmpty(),
            username = preferences.getString(KEY_USERNAME, "").orEmpty(),
            password = preferences.getString(KEY_PASSWORD, "").orEmpty(),
        )
    }

    /**
     * Renaming the file or any key leaves sessions saved under the old names unreadable, so load
     * returns null and the launcher goes to login.
     */
    companion object {
        private const val PREFS_NAME = "fiscal_pos_session"
        private const val KEY_LOGIN_TYPE = "login_type"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_SESSION_URL = "session_url"
        private const val KEY_EXPIRES_AT = "expires_at_millis"
        private const val KEY_TOKEN = "token"
        private const val KEY_PIN = "pin"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
    }
}
