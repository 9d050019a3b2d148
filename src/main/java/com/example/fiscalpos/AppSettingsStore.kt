/*
 * Keeps AppSettings in a private SharedPreferences file, with one key per field and the printer
 * mappings stored as one JSON array string. Strings are trimmed on write, and the base URL and
 * password revert to their defaults when blank. The other methods either change a single key or
 * work on a loaded snapshot: the tenant token decides activation and the resolved URL, and the
 * mappings plus the default printer decide where a named printer is reached.
 */
package com.example.fiscalpos

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class AppSettingsStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Values are trimmed or defaulted again on read, so callers get normalized values whatever is
     * stored; unreadable mapping JSON gives an empty list.
     */
    fun load(): AppSettings {
        return AppSettings(
            baseUrl = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty().ifBlank { DEFAULT_BASE_URL },
            tenantToken = preferences.getString(KEY_TENANT_TOKEN, "").orEmpty().trim(),
            lanHostIp = preferences.getString(KEY_LAN_HOST_IP, "").orEmpty().trim(),
            defaultPrinterIp = preferences.getString(KEY_DEFAULT_PRINTER_IP, "").orEmpty().trim(),
            defaultPrinterPort = preferences.getInt(KEY_DEFAULT_PRINTER_PORT, 9100),
            settingsPassword = preferences.getString(KEY_SETTINGS_PASSWORD, DEFAULT_SETTINGS_PASSWORD).orEmpty().ifBlank { DEFAULT_SETTINGS_PASSWORD },
            printerMappings = parseMappings(preferences.getString(KEY_PRINTER_MAPPINGS, "[]").orEmpty()),
        )
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load() right after already sees the new values.
     */
    fun save(settings: AppSettings) {
        preferences.edit()
            .putString(KEY_BASE_URL, settings.baseUrl.trim())
            .putString(KEY_TENANT_TOKEN, settings.tenantToken.trim())
            .putString(KEY_LAN_HOST_IP, settings.lanHostIp.trim())
            .putString(KEY_DEFAULT_PRINTER_IP, settings.defaultPrinterIp.trim())
            .putInt(KEY_DEFAULT_PRINTER_PORT, settings.defaultPrinterPort)
            .putString(KEY_SETTINGS_PASSWORD, settings.settingsPassword.trim().ifBlank { DEFAULT_SETTINGS_PASSWORD })
            .putString(KEY_PRINTER_MAPPINGS, serializeMappings(settings.printerMappings))
            .apply()
    }

    /**
     * Reloads every setting on each call; a token made only of whitespace counts as not activated.
     */
    fun isActivated(): Boolean = load().tenantToken.isNotBlank()

    fun saveTenantToken(token: String) {
        preferences.edit().putString(KEY_TENANT_TOKEN, token.trim()).apply()
    }

    fun saveLanHostIp(ip: String) {
        preferences.edit().putString(KEY_LAN_HOST_IP, ip.trim()).apply()
    }

    /**
     * Adds the token as a t query parameter, using & when the base already has a query; a base
     * ending in "?a=1" with token "abc" becomes "...?a=1&t=abc", and a blank token returns the
     * base unchanged.
     */
    fun resolvedUrl(settings: AppSettings = load()): String {
        val base = settings.baseUrl.ifBlank { DEFAULT_BASE_URL }.trim()
        val token = settings.tenantToken.trim()
        if (token.isBlank()) return base
        val sep = if (base.contains("?")) "&" else "?"
        return "$base${sep}t=$token"
    }

    /**
     * Matching ignores case and trims the requested name; with duplicate names the first mapping
     * in list order wins, and the result carries the mapping's own spelling of the name.
     */
    fun resolvePrinter(printerName: String, settings: AppSettings): ResolvedPrinter {
        val mapped = settings.printerMappings.firstOrNull {
            it.name.equals(printerName.trim(), ignoreCase = true)
        }
        if (mapped != null) {
            return ResolvedPrinter(
                name = mapped.name,
                ip = mapped.ip,
                port = mapped.port,
            )
        }
        // Unmapped printers fall back to the default printer address.
        val fallbackIp = settings.defaultPrinterIp.trim()
        // Throws IllegalStateException when no mapping matches and no default IP is set, so
        // callers must handle that failure.
        check(fallbackIp.isNotBlank()) {
            "Printer '$printerName' is not configured and no default printer is set."
        }
        return ResolvedPrinter(
            name = printerName,
            ip = fallbackIp,
            port = settings.defaultPrinterPort,
        )
    }

    /**
     * runCatching turns any JSON parse error into an empty list instead of a crash.
     */
    private fun parseMappings(rawJson: String): List<PrinterMapping> {
        return runCatching {
            val array = JSONArray(rawJson)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val name = item.optString("name").trim()
                    val ip = item.optString("ip").trim()
                    // A missing or non-numeric port falls back to 9100, the same as the default
                    // printer port.
                    val port = item.optInt("port", 9100)
                    // Entries without both a name and an IP are dropped silently.
                    if (name.isNotBlank() && ip.isNotBlank()) {
                        add(PrinterMapping(name, ip, port))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun serializeMappings(mappings: List<PrinterMapping>): String {
        val array = JSONArray()
        mappings.forEach { mapping ->
            array.put(
                JSONObject()
                    .put("name", mapping.name.trim())
                    .put("ip", mapping.ip.trim())
                    .put("port", mapping.port),
            )
        }
        // Writes the same field names that parseMappings reads, so the two must change together.
        return array.toString()
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://app.till-service.example/"
        const val DEFAULT_SETTINGS_PASSWORD = "0010"
        private const val PREFS_NAME = "fiscal_pos_settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TENANT_TOKEN = "tenant_token"
        private const val KEY_LAN_HOST_IP = "lan_host_ip"
        private const val KEY_DEFAULT_PRINTER_IP = "default_printer_ip"
        private const val KEY_DEFAULT_PRINTER_PORT = "default_printer_port"
        private const val KEY_SETTINGS_PASSWORD = "settings_password"
        private const val KEY_PRINTER_MAPPINGS = "printer_mappings"
    }
}
