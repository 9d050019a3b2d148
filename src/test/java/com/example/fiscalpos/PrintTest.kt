/*
 * Robolectric tests that talk to MainActivity's page bridge the way the page does. Each test
 * stores a session valid for a minute, saves printer settings, launches MainActivity and calls
 * PageBridge.postMessage through the interface registered on the WebView. The answer is read from
 * the last JavaScript the WebView evaluated. Local PrinterServer instances listen as network
 * printers and record each job they receive; all of them are stopped after each test.
 */
package com.example.fiscalpos

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val printers = mutableListOf<PrinterServer>()
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        SessionStore(app).save(StoredSession("waiter", "Ofisiant", "https://app.till-service.example/s", System.currentTimeMillis() + 60_000))
    }

    @After
    fun tearDown() = printers.forEach { it.stop() }

    private fun printer(port: Int = 0) = PrinterServer(port).also { printers += it }

    private fun openWebApp(settings: AppSettings) {
        AppSettingsStore(app).save(settings)
        webView = launch(Intent(app, MainActivity::class.java)).findViewById(R.id.webView)
    }

    /** Posts [message] as the page does and returns the script that answers it, or null. */
    private fun post(message: String, answered: Boolean = true): String? {
        // Snapshot of the last script, so a new answer can be told apart from an old one.
        val before = shadowOf(webView).lastEvaluatedJavascript
        (shadowOf(webView).getJavascriptInterface("FiscalPosBridge") as MainActivity.PageBridge).postMessage(message)
        if (!answered) {
            // For messages expected to go unanswered there is nothing to wait on, so the coroutine
            // gets time through a 300 ms sleep between two waits; the script is returned only if
            // it changed.
            waitFor { true }
            Thread.sleep(300)
            waitFor { true }
            return shadowOf(webView).lastEvaluatedJavascript.takeIf { it != before }
        }
        waitFor { shadowOf(webView).lastEvaluatedJavascript != before }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * The answer is a call to _deliver with a JSON string literal. Wrapping that literal as the
     * value v of an outer object lets JSONObject unquote it, and the unquoted text is then parsed
     * as the result.
     */
    private fun result(script: String?): JSONObject =
        JSONObject(JSONObject("{\"v\":${script!!.substringAfter("_deliver(").removeSuffix(")")}}").getString("v"))

    private fun PrinterServer.text(job: Int = 0): String {
        waitFor { jobs.size > job }
        // ISO-8859-1 maps each byte to one character, so control bytes survive for the contains
        // checks.
        return String(jobs[job], Charsets.ISO_8859_1)
    }

    @Test
    fun kitchenTicketReachesPrinterAndResultReachesPage() {
        val kitchen = printer()
        // No mapping names this printer, so the default IP and port carry the job.
        openWebApp(AppSettings(defaultPrinterIp = "127.0.0.1", defaultPrinterPort = kitchen.port))
        val answer = result(post("""{"type":"print-kitchen","requestId":"r7","printer":"Mətbəx","text":"@T@Masa 5\n@LR@Plov|2\n@I@az duz\n@R@"}"""))

        assertEquals("print-kitchen-result", answer.getString("type"))
        assertEquals("r7", answer.getString("requestId"))
        assertTrue(answer.getBoolean("success"))
        val ticket = kitchen.text()
        // The item row is padded to a fixed width: 4 letters, 27 spaces and the quantity make 32
        // characters.
        assertTrue(ticket.contains("Masa 5") && ticket.contains("Plov" + " ".repeat(27) + "2") && ticket.contains("az duz"))
        assertTrue(ticket.endsWith("\u001dV\u0000"))
    }

    @Test
    fun billAndGiftTicketPrintTheirLinesTotalsAndLogo() {
        val logo = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        logo.createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        logo.start()
        val kassa = printer()
        openWebApp(AppSettings(printerMappings = listOf(PrinterMapping("Kassa", "127.0.0.1", kassa.port))))
        // Amounts arrive both as numbers and as strings, with a comma decimal in unitPrice: "7,50"
        // must print as 7.50 AZN and discount "2" as -2.00 AZN.
        val payload = """{"receiptLogoUrl":"http://127.0.0.1:${logo.address.port}/logo.png","orderId":"42","tableName":"T3",
            "items":[{"name":"Plov","qtyLabel":"2","unitPrice":"7,50","total":15}],"subtotal":15,"serviceAmount":1.5,
            "servicePercent":10,"appliedDeposit":5,"discountAmount":"2","grandTotal":9.5}"""
        try {
            assertTrue(result(post("""{"type":"print-bill","requestId":"b1","printer":"Kassa","payload":$payload}""")).getBoolean("success"))
            val bill = kassa.text()
            listOf("Sifaris No: 42", "Masa: T3", "7.50 AZN", "15.00 AZN", "Servis Haqqi (10%)", "1.50 AZN", "Depozit", "-5.00 AZN",
                "Endirim", "-2.00 AZN", "Umumi cem: 9.50 AZN", "\u001dv0\u0000\u0002\u0000\u0008\u0000").forEach { assertTrue(it, bill.contains(it)) }

            assertTrue(result(post("""{"type":"print-gift","requestId":"g1","printer":"Kassa","payload":$payload}""")).getBoolean("success"))
            // The gift ticket is the second job on the same printer, index 1.
            val gift = kassa.text(1)
            listOf("Yarisma ceki", "Sifaris No: 42", "Umumi cem: 9.50 AZN", "Ad Soyad ____").forEach { assertTrue(it, gift.contains(it)) }
        } finally {
            logo.stop(0)
        }
    }

    @Test
    fun printerChosenByIpInMessageThenMappingNameInAnyCase() {
        val mapped = printer()
        val direct = printer()
        openWebApp(AppSettings(printerMappings = listOf(PrinterMapping("Bar", "127.0.0.1", mapped.port))))
        // BAR finds the mapping named Bar regardless of case.
        post("""{"type":"print-kitchen","requestId":"m","printer":"BAR","text":"mapped"}""")
        assertTrue(mapped.text().contains("mapped"))
        // An ip and port in the message win over the mapping named by printer, so the mapped
        // printer keeps only the first job.
        post("""{"type":"print-kitchen","requestId":"d","printer":"Bar","ip":"127.0.0.1","port":${direct.port},"text":"direct"}""")
        assertTrue(direct.text().contains("direct"))
        assertEquals(1, mapped.jobs.size)
    }

    @Test
    fun unconfiguredPrinterFailsAndOtherMessagesGetNoAnswer() {
        openWebApp(AppSettings())
        // With no mapping and no default IP, the page gets a failure with the reason in error.
        val answer = result(post("""{"type":"print-bill","requestId":"x","printer":"Kassa"}"""))
        assertFalse(answer.getBoolean("success"))
        assertEquals("Printer 'Kassa' is not configured and no default printer is set.", answer.getString("error"))
        assertNull(post("""{"type":"navigate","requestId":"y"}""", answered = false))
        // An uncaught exception on the main thread ends the app on a device: here it fails the test.
        val onCrash = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> throw e }
        try {
            // Text that is not JSON must be ignored, because a thrown exception now fails the
            // test.
            assertNull(post("ready", answered = false))
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = onCrash
        }
    }

    @Test
    fun printerDownAtFirstGetsJobWithinWorkerTries() {
        // Takes a free port and closes it, so nothing listens there when the job is posted.
        val port = ServerSocket(0).use { it.localPort }
        openWebApp(AppSettings(defaultPrinterIp = "127.0.0.1", defaultPrinterPort = port))
        // Success is answered once the job is queued, before the printer is reachable.
        assertTrue(result(post("""{"type":"print-kitchen","text":"late"}""")).getBoolean("success"))
        // The printer comes up after 1.5 s; the worker retries with 1 s pauses for up to four
        // tries, so a later try reaches it.
        Thread.sleep(1_500)
        assertTrue(printer(port).text().contains("late"))
    }

    @Test
    fun printerThatStopsReadingFailsTheTryInsteadOfHanging() {
        // This server socket never accepts or reads, so a large write stalls once the buffers
        // fill.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { stalled ->
            var sent: Boolean? = null
            // 64 shl 20 is 67,108,864 bytes; trySend must give up and return false within the 10 s
            // join, else sent stays null and the check fails.
            thread(isDaemon = true) { sent = runBlocking { trySend("127.0.0.1", stalled.localPort, ByteArray(64 shl 20)) } }.join(10_000)
            assertEquals(false, sent)
        }
    }
}
