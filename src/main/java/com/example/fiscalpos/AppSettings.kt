/*
 * Immutable snapshot of the app's configuration, whose defaults match what AppSettingsStore falls
 * back to when nothing is stored.
 */
package com.example.fiscalpos

data class AppSettings(
    val baseUrl: String = AppSettingsStore.DEFAULT_BASE_URL,
    val tenantToken: String = "",
    val lanHostIp: String = "",
    val defaultPrinterIp: String = "",
    val defaultPrinterPort: Int = 9100,
    val settingsPassword: String = AppSettingsStore.DEFAULT_SETTINGS_PASSWORD,
    val printerMappings: List<PrinterMapping> = emptyList(),
)
