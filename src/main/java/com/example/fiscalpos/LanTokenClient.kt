/*
 * Finds a LAN host that serves a body starting with a fixed prefix over HTTP on a fixed port, and
 * returns the pairing token that follows the prefix. discover takes the first up, non-loopback,
 * site-local IPv4 address of the device, keeps everything before its last dot, and probes hosts .1
 * to .254 with fetchToken using a short timeout, at most 40 at a time. Every probe finishes before
 * a result is chosen. Errors in a probe are swallowed and count as no server at that address.
 */
package com.example.fiscalpos

import android.util.Log
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class LanTokenClient {

    companion object {
        private const val TAG = "LanTokenClient"
        private const val PORT = 5005
        private const val SINGLE_TIMEOUT_MS = 3000
        /** Per-host probe timeout during subnet scan. */
        private const val SCAN_TIMEOUT_MS = 350
        /** How many hosts we probe in parallel during a scan. */
        private const val MAX_PARALLEL = 40
        private const val PREFIX = "FISCALPOS|"
    }

    /**
     * Probe a specific host for the pairing token. Returns the token if
     * the host is a FiscalPOS HTTP server, else null.
     */
    suspend fun fetchToken(ip: String, timeoutMs: Int = SINGLE_TIMEOUT_MS): String? = withContext(Dispatchers.IO) {
        // A blank address returns null without opening a connection.
        if (ip.isBlank()) return@withContext null
        try {
            val url = URL("http://$ip:$PORT/")
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.requestMethod = "GET"
            try {
                // An error status makes inputStream throw, and the outer catch turns that into
                // null.
                val body = c.inputStream.bufferedReader().readText().trim()
                if (body.startsWith(PREFIX)) {
                    // For example, the body "FISCALPOS| abc " yields "abc". The result may be
                    // empty, and discover filters that case out.
                    return@withContext body.substringAfter(PREFIX).trim()
                }
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            // Not our server here, keep scanning.
        }
        null
    }

    /**
     * Scan the local /24 for the FiscalPOS pairing server. On success returns the
     * host's IP and token, else null.
     */
    suspend fun discover(): Found? = coroutineScope {
        val prefix = subnetPrefix() ?: run {
            Log.w(TAG, "Could not determine local subnet; skipping scan.")
            return@coroutineScope null
        }
        val gate = Semaphore(MAX_PARALLEL)
        val ips = (1..254).map { "$prefix.$it" }
        val results = ips.map { ip ->
            async(Dispatchers.IO) {
                gate.withPermit {
                    fetchToken(ip, timeoutMs = SCAN_TIMEOUT_MS)?.takeIf { it.isNotEmpty() }?.let { Found(ip, it) }
                }
            }
        }.awaitAll()
        // awaitAll keeps the input order, so the lowest host number that answers wins, not the
        // fastest responder.
        results.firstOrNull { it != null }
    }

    data class Found(val ip: String, val token: String)

    private fun subnetPrefix(): String? {
        val ip = localIpv4() ?: return null
        return ip.substringBeforeLast('.', "").takeIf { it.isNotBlank() }
    }

    private fun localIpv4(): String? {
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (iface in Collections.list(ifaces)) {
                // The first matching address in enumeration order is returned, so a device with
                // several interfaces scans only one subnet.
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                for (addr in Collections.list(addrs)) {
                    if (addr is Inet4Address && addr.isSiteLocalAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return null
    }
}
