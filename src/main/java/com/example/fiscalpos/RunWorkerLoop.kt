/*
 * Top-level suspend wrapper that passes its arguments straight to TcpPrinter.workerLoop.
 */
package com.example.fiscalpos

suspend fun runWorkerLoop(ip: String, port: Int, queue: TcpPrinter.PrinterQueue) {
    TcpPrinter.workerLoop(ip, port, queue)
}
