/*
 * Holds a stored login with its credential fields defaulting to empty.
 */
package com.example.fiscalpos

data class StoredSession(
    val loginType: String,
    val displayName: String,
    val sessionUrl: String,
    val expiresAtMillis: Long,
    val token: String = "",
    val pin: String = "",
    val username: String = "",
    val password: String = ""
) {
    /**
     * Inclusive check: a time equal to expiresAtMillis already counts as expired.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAtMillis
}
