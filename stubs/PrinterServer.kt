package com.example.fiscalpos

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in (stubs/) for a network ESC/POS printer: TCP on 127.0.0.1 at the given port (0: any
 * free one), keeping the bytes that each connection sends as one job.
 */
class PrinterServer(port: Int = 0) {
    private val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    val jobs = CopyOnWriteArrayList<ByteArray>()

    private val acceptor = thread(isDaemon = true) {
        while (!socket.isClosed) {
            runCatching { socket.accept().use { jobs += it.getInputStream().readBytes() } }
        }
    }

    /** Returns once the acceptor has left accept(), so the port refuses from then on. */
    fun stop() {
        socket.close()
        acceptor.join()
    }
}
