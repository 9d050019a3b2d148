package com.example.fiscalpos

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Stand-in (stubs/) for the desktop till's LAN pairing endpoint: plain HTTP on 127.0.0.1:5005
 * answering `FISCALPOS|<token>`. The app's cached lanHostIp setting points at it.
 */
class PairingServer(private val token: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 5005), 0)

    fun start() {
        server.createContext("/") { exchange ->
            val bytes = "FISCALPOS|$token".toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}
