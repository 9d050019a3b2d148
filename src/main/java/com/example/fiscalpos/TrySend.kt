package com.example.fiscalpos

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.withTimeout

suspend fun trySend(ip: String, port: Int, data: ByteArray): Boolean = try {
    // The coroutine timeout caps connect and write together; the socket timeout below only bounds
    // connect.
    withTimeout(4000) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), 4000)
            val output: OutputStream = socket.getOutputStream()
            output.write(data)
            output.flush()
        }
    }
    true
} catch (e: Exception) {
    false
}
