package com.example.fiscalpos

import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

suspend fun trySend(ip: String, port: Int, data: ByteArray): Boolean = try {
    // The coroutine timeout caps connect and write together: it interrupts the blocked thread, which
    // closes the channel's socket. The socket timeout below only bounds connect.
    withTimeout(4000) {
        runInterruptible {
            SocketChannel.open().socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), 4000)
                val output = socket.getOutputStream()
                output.write(data)
                output.flush()
            }
        }
    }
    true
} catch (e: Exception) {
    false
}
