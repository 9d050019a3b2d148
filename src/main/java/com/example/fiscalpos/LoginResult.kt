/*
 * Sealed outcomes of a login attempt: an OTP challenge, a session on success, or a failure
 * message.
 */
package com.example.fiscalpos

sealed class LoginResult {
    data class OtpRequired(val challengeId: String, val toMasked: String) : LoginResult()
    data class Success(val sessionUrl: String, val displayName: String, val expiresInSeconds: Long) : LoginResult()
    data class Failure(val message: String, val error: String = "") : LoginResult()
}
