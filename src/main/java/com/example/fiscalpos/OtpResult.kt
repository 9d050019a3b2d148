/*
 * Result of a one-time-code check: a session to open, or a message with a blocked flag.
 */
package com.example.fiscalpos

sealed class OtpResult {
    data class Success(val sessionUrl: String, val displayName: String, val deviceTrust: String, val expiresIn: Long) : OtpResult()
    data class Failure(val message: String, val blocked: Boolean) : OtpResult()
}
