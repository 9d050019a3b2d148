/*
 * Account record saved by TrustStore, where only type, displayName and deviceTrust are required.
 */
package com.example.fiscalpos

data class TrustedAccount(val type: String, val displayName: String, val deviceTrust: String, val username: String = "", val password: String = "", val tenantToken: String = "", val pin: String = "")
