package com.example.fiscalpos

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One queue and one worker per printer address, so jobs for a printer are sent in order.
 */
object TcpPrinter {
    /**
     * One try plus up to three retries: a dead printer holds its queue about 3 × 1 000 ms per job.
     */
    private const val MAX_ATTEMPTS = 4
    private const val RETRY_DELAY_MS = 1_000L

    /**
     * SupervisorJob keeps one failing worker from cancelling the others; IO suits blocking socket
     * writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by "ip:port", so two names for one printer share one queue and its order.
     */
    private val queues = ConcurrentHashMap<String, PrinterQueue>()

    class PrinterQueue {
        // Unlimited, so trySend never fails for lack of room.
        val jobs = Channel<ByteArray>(Channel.UNLIMITED)
    }

    fun enqueue(ip: String, port: Int, bytes: ByteArray): Boolean {
        // A blank IP is refused without creating a queue or worker.
        if (ip.isBlank()) return false
        // computeIfAbsent runs its function at most once per key, so each address gets exactly one
        // worker.
        val queue = queues.computeIfAbsent("$ip:$port") {
            PrinterQueue().also { queue -> scope.launch { runWorkerLoop(ip, port, queue) } }
        }
        // True means queued, not printed.
        return queue.jobs.trySend(bytes).isSuccess
    }

    suspend fun workerLoop(ip: String, port: Int, queue: PrinterQueue) {
        for (bytes in queue.jobs) {
            // Counts tries made for this job, the first included.
            var attempt = 1
            // A failed job is retried after a short pause, then dropped so later jobs still print.
            while (!trySend(ip, port, bytes) && attempt < MAX_ATTEMPTS) {
                delay(RETRY_DELAY_MS)
                attempt++
            }
        }
    }
}
