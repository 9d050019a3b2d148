/*
 * Turns print requests into ESC/POS byte streams for network receipt printers and reports each
 * outcome as a result object. handleIncomingMessage parses a JSON message, picks the printer from
 * the message or the stored settings, builds a kitchen ticket, gift ticket or bill with the inner
 * EscPosCommandBuilder, and hands the bytes to TcpPrinter's queue. sendTestPrint instead writes a
 * fixed test page straight to a socket. Each builder keeps its own byte buffer and a line width
 * derived from the printer name, and every written line passes through the shared wrapText and
 * transliterate helpers. The companion turns a result into a JavaScript call string.
 */
package com.example.fiscalpos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Both fields are read-only and every print path creates its own EscPosCommandBuilder, so
 * concurrent calls never share a byte buffer.
 */
class EscPosPrintBridge(
    private val context: Context,
    private val settingsStore: AppSettingsStore,
) {

    /**
     * Runs on the IO dispatcher because it opens a socket and blocks while writing. Connection and
     * write failures reach the caller as exceptions, whereas handleIncomingMessage folds its
     * failures into a result.
     */
    suspend fun sendTestPrint(printer: ResolvedPrinter) = withContext(Dispatchers.IO) {
        val builder = EscPosCommandBuilder(charsPerLine(printer.name))
        builder.initialize()
        builder.selectCodePage()
        builder.title("TEST PRINT")
        builder.blankLine()
        builder.centerBold("Fiscal POS Android")
        builder.center("Printer: ${printer.name}")
        builder.center("IP: ${printer.ip}:${printer.port}")
        builder.blankLine()
        builder.text("This is a connection test.")
        builder.text("If you can read this, printing works.")
        builder.text("Tarix: ${formatDateTime()}")
        builder.feed(4)
        builder.cut()
        sendToPrinter(printer, builder.build())
    }

    /**
     * Returns null, meaning no reply, when the text is not valid JSON or the type is not one of
     * the three print types. Every other path returns a result tagged with the matching "-result"
     * type and the caller's requestId, so replies can be matched to requests.
     */
    suspend fun handleIncomingMessage(rawJson: String): PrintBridgeResult? = withContext(Dispatchers.IO) {
        val message = runCatching { JSONObject(rawJson) }.getOrElse { return@withContext null }
        val type = message.optString("type")
        // optString gives an empty string when requestId is absent, so a message without one still
        // gets a result.
        val requestId = message.optString("requestId")
        val returnType = when (type) {
            "print-kitchen" -> "print-kitchen-result"
            "print-gift" -> "print-gift-result"
            "print-bill" -> "print-bill-result"
            else -> return@withContext null
        }

        // Loading settings, resolving the printer, building the bytes and queueing all run inside
        // runCatching. A bad payload, an unknown printer or a refused queue therefore becomes a
        // failed result carrying the exception message instead of escaping the coroutine.
        val result = runCatching {
            val settings = settingsStore.load()
            val printer = resolvePrinterForMessage(message, settings)
            val bytes = when (type) {
                "print-kitchen" -> buildKitchenTicket(message, printer)
                "print-gift" -> buildGiftTicket(message, printer)
                "print-bill" -> buildBillReceipt(message, printer)
                else -> ByteArray(0)
            }
            // Only the hand-off to TcpPrinter happens here, so success means the job was accepted
            // into the queue. A false return is turned into an exception and so into a failed
            // result.
            val queued = TcpPrinter.enqueue(printer.ip, printer.port, bytes)
            if (!queued) {
                throw IllegalStateException("Could not queue print job: printer IP is missing.")
            }
        }

        result.fold(
            onSuccess = {
                PrintBridgeResult(type = returnType, requestId = requestId, success = true)
            },
            onFailure = {
                PrintBridgeResult(
                    type = returnType,
                    requestId = requestId,
                    success = false,
                    error = it.message ?: "Printing failed.",
                )
            },
        )
    }

    /**
     * An explicit ip in the message wins over saved settings. The port comes from the message if
     * it lies in 1..65535, else from the mapping whose name matches "printer" ignoring case, else
     * the default port. For example, port 0 with printer "Kassa" mapped to 9100 gives 9100. A
     * blank name falls back to the ip, which then drives charsPerLine. Without an ip, the settings
     * store resolves the name.
     */
    private fun resolvePrinterForMessage(message: JSONObject, settings: AppSettings): ResolvedPrinter {
        val ip = message.optString("ip").trim()
        val printerName = message.optString("printer").trim()
        if (ip.isNotBlank()) {
            val mappedPort = settings.printerMappings.firstOrNull { it.name.equals(printerName, ignoreCase = true) }?.port
            val port = message.optInt("port", 0).takeIf { it in 1..65535 } ?: mappedPort ?: settings.defaultPrinterPort
            return ResolvedPrinter(name = printerName.ifBlank { ip }, ip = ip, port = port)
        }
        return settingsStore.resolvePrinter(printerName, settings)
    }

    private fun buildKitchenTicket(message: JSONObject, printer: ResolvedPrinter): ByteArray {
        val width = charsPerLine(printer.name)
        val builder = EscPosCommandBuilder(width)
        builder.initialize()
        builder.selectCodePage()
        // Splits on CRLF as well as LF, so text from either line-ending style yields one builder
        // call per source line.
        val lines = message.optString("text").split("\r\n", "\n")
        // Each line may start with a layout marker (title, center, rule, two columns, indent, strong).
        lines.forEach { rawLine ->
            when {
                rawLine.startsWith("@T@") -> builder.title(rawLine.removePrefix("@T@"))
                rawLine.startsWith("@C@") -> builder.center(rawLine.removePrefix("@C@"))
                rawLine.startsWith("@R@") -> builder.divider()
                rawLine.startsWith("@LR@") -> {
                    val payload = rawLine.removePrefix("@LR@")
                    // "@LR@Pizza|2" gives the left column "Pizza" and the right column "2".
                    // Without a bar, the whole payload becomes the left column and the right
                    // column is empty.
                    builder.twoColumn(payload.substringBefore("|"), payload.substringAfter("|", ""))
                }
                // The two leading spaces survive wrapping because wrapText repeats a leading
                // indent on every continuation line.
                rawLine.startsWith("@I@") -> builder.text("  ${rawLine.removePrefix("@I@")}")
                rawLine.startsWith("@S@") -> builder.bold(rawLine.removePrefix("@S@"))
                rawLine.isBlank() -> builder.blankLine()
                else -> builder.text(rawLine)
            }
        }
        builder.feed(4)
        builder.cut()
        return builder.build()
    }

    private fun buildBillReceipt(message: JSONObject, printer: ResolvedPrinter): ByteArray {
        val width = charsPerLine(printer.name)
        val payload = message.optJSONObject("payload") ?: JSONObject()
        val builder = EscPosCommandBuilder(width)
        builder.initialize()
        builder.selectCodePage()
        appendLogoIfAvailable(builder, payload.optString("receiptLogoUrl"), width)
        builder.centerBold(payload.optString("title").ifBlank { "Fiscal POS" })
        builder.blankLine()
        builder.textCenteredOrLeft("Telefon: ${payload.optString("phone")}", false)
        builder.text("Tarix: ${formatDateTime()}")
        builder.text("Sifariş No: ${payload.optString("orderId")}")
        builder.text("Masa: ${payload.optString("tableName")}")
        builder.text("Ofisiant: ${payload.optString("waiterName")}")
        builder.divider()
        builder.itemColumnsHeader()
        builder.divider()
        payload.optJSONArray("items")?.let { items ->
            for (index in 0 until items.length()) {
                // Array entries that are not JSON objects are skipped without failing the receipt.
                val item = items.optJSONObject(index) ?: continue
                appendBillItem(builder, item)
            }
        }
        builder.divider()
        builder.twoColumn("Cəm", formatMoney(payload.opt("subtotal").toDouble()))
        val serviceAmount = payload.opt("serviceAmount").toDouble()
        // Service, deposit and discount rows print only when their amount is positive, and deposit
        // and discount get a leading minus. A whole percent drops its decimals, so 10.0 shows as
        // "(10%)".
        if (serviceAmount > 0) {
            val servicePercent = payload.opt("servicePercent").toDouble()
            builder.twoColumn(
                if (servicePercent > 0) "Servis Haqqı (${formatPlainNumber(servicePercent)}%)" else "Servis Haqqı",
                formatMoney(serviceAmount),
            )
        }
        val deposit = payload.opt("appliedDeposit").toDouble()
        if (deposit > 0) {
            builder.twoColumn("Depozit", "-${formatMoney(deposit)}")
        }
        val discount = payload.opt("discountAmount").toDouble()
        if (discount > 0) {
            builder.twoColumn("Endirim", "-${formatMoney(discount)}")
        }
        builder.divider()
        // grandTotal is printed as sent; it is not recomputed from the rows above.
        builder.bigTotal("Ümumi cəm: ${formatMoney(payload.opt("grandTotal").toDouble())}")
        builder.blankLine()
        builder.center("Nuş olsun!")
        builder.center("www.receipt-vendor.example")
        builder.feed(4)
        builder.cut()
        return builder.build()
    }

    private fun buildGiftTicket(message: JSONObject, printer: ResolvedPrinter): ByteArray {
        val width = charsPerLine(printer.name)
        val payload = message.optJSONObject("payload") ?: JSONObject()
        val builder = EscPosCommandBuilder(width)
        builder.initialize()
        builder.selectCodePage()
        appendLogoIfAvailable(builder, payload.optString("receiptLogoUrl"), width)
        builder.italicBoldCentered("Yarışma çeki")
        builder.blankLine()
        builder.center("Tarix: ${formatDate()} | Saat: ${formatTime()}")
        builder.center("Sifariş No: ${payload.optString("orderId")}")
        builder.blankLine()
        builder.bigTotal("Ümumi cəm: ${formatMoney(payload.opt("grandTotal").toDouble())}")
        builder.blankLine()
        // The underlines end one column short of the width. At 32 columns, "Ad Soyad " (9) plus 22
        // underscores, "Telefon " (8) plus 23 and "İmza " (5) plus 26 each make 31 characters.
        // maxOf keeps a minimum underline length.
        builder.text("Ad Soyad ${"_".repeat(maxOf(10, width - 10))}")
        builder.text("Telefon ${"_".repeat(maxOf(11, width - 9))}")
        builder.text("İmza ${"_".repeat(maxOf(12, width - 6))}")
        builder.blankLine()
        builder.center("Mətnlərin açıq şəkildə oxuna bildiyindən ƏMİN OLUN !")
        builder.blankLine()
        builder.center("www.receipt-vendor.example")
        builder.feed(4)
        builder.cut()
        return builder.build()
    }

    /**
     * Prints the wrapped name, then a numeric row aligned under the column header, then an
     * optional note. opt returns null for a missing key, so name, qtyLabel and note fall back to
     * empty strings.
     */
    private fun appendBillItem(builder: EscPosCommandBuilder, item: JSONObject) {
        val name = item.opt("name")?.toString() ?: ""
        val qty = item.opt("qtyLabel")?.toString() ?: ""
        val unit = formatMoney(item.opt("unitPrice").toDouble())
        val total = formatMoney(item.opt("total").toDouble())
        val note = item.opt("note")?.toString() ?: ""
        wrapText(name, builder.lineWidth).forEach { line -> builder.text(line) }
        builder.numericItemLine(qty, unit, total)
        if (note.isNotBlank()) {
            // The note is wrapped two columns narrower and then indented by two spaces, so each
            // note line still fits lineWidth and text does not wrap it again.
            wrapText("Qeyd: $note", builder.lineWidth - 2).forEach { line -> builder.text("  $line") }
        }
    }

    /**
     * A blank URL or any download or decode failure just leaves the logo out, and the receipt
     * still prints. 48-column layouts get a 576-dot image, all others 384.
     */
    private fun appendLogoIfAvailable(builder: EscPosCommandBuilder, logoUrl: String, width: Int) {
        if (logoUrl.isBlank()) return
        val bitmap = runCatching { downloadBitmap(logoUrl) }.getOrNull() ?: return
        builder.raster(bitmap, if (width >= 48) 576 else 384)
        builder.blankLine()
    }

    /**
     * Connect and read timeouts are both 4 seconds. The use blocks close the stream and socket
     * even when write throws.
     */
    private fun sendToPrinter(printer: ResolvedPrinter, bytes: ByteArray) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(printer.ip, printer.port), 4_000)
            socket.soTimeout = 4_000
            socket.getOutputStream().use { output ->
                output.write(bytes)
                output.flush()
            }
        }
    }

    /**
     * Redirects are followed. A null from decodeStream is turned into an exception so the caller's
     * runCatching drops the logo, and disconnect in finally runs whether decoding succeeds or not.
     */
    private fun downloadBitmap(url: String): Bitmap {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 4_000
            instanceFollowRedirects = true
        }
        return try {
            connection.inputStream.use {
                BitmapFactory.decodeStream(it) ?: error("Failed to decode receipt logo.")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Names containing "kassa" in any case get 48 columns and all others get 32. For example,
     * "Kassa 1" gives 48 and "Kitchen" gives 32.
     */
    private fun charsPerLine(printerName: String): Int = if (printerName.contains("kassa", ignoreCase = true)) 48 else 32

    /**
     * Lenient numeric read for JSON values. Numbers pass through and strings accept a comma
     * decimal ("3,5" gives 3.5). Null, unparsable text and any other type give 0.0.
     */
    private fun Any?.toDouble(): Double {
        return when (this) {
            null -> 0.0
            is Number -> this.toDouble()
            is String -> replace(",", ".").toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * Locale.US fixes the decimal point, so 12.5 prints as "12.50 AZN" whatever the device locale.
     */
    private fun formatMoney(value: Double): String = "%.2f AZN".format(Locale.US, value)

    private fun formatPlainNumber(value: Double): String {
        // Whole values lose their decimals: 10.0 gives "10" and 12.5 gives "12.50".
        return if (value % 1.0 == 0.0) value.roundToInt().toString() else String.format(Locale.US, "%.2f", value)
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat instances are not
     * thread-safe. It uses the device locale and the current time.
     */
    private fun formatDateTime(): String = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(Date())

    private fun formatDate(): String = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

    private fun formatTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    /**
     * Greedy word wrap. Text is transliterated and whitespace runs collapse to single spaces
     * first, so lengths count the characters that will be printed. Empty input still yields one
     * empty line. At width 10, "hello wonderful world" becomes "hello", "wonderful" and "world".
     */
    private fun wrapText(text: String, width: Int): List<String> {
        // A leading indent is kept on every line, so it takes from the width.
        val indent = text.takeWhile { it == ' ' }.take(width - 1)
        val room = width - indent.length
        val normalized = transliterate(text).replace(Regex("\\s+"), " ").trim()
        if (normalized.isEmpty()) return listOf("")
        val words = normalized.split(" ")
        val lines = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() {
            if (current.isNotEmpty()) {
                lines += current.toString()
                current.clear()
            }
        }
        words.forEach { word ->
            if (word.length > room) {
                flush()
                word.chunked(room).forEach { chunk -> lines += chunk }
                return@forEach
            }
            val next = if (current.isEmpty()) word else "$current $word"
            if (next.length > room) {
                flush()
                current.append(word)
            } else {
                if (current.isNotEmpty()) current.append(' ')
                current.append(word)
            }
        }
        flush()
        return lines.map { indent + it }
    }

    // Replaces Azerbaijani letters and the manat sign with ASCII so the printer code page can render them.
    private fun transliterate(text: String): String {
        return buildString(text.length) {
            text.forEach { char ->
                append(
                    when (char) {
                        'ə' -> "e"
                        'Ə' -> "E"
                        'ı' -> "i"
                        'İ' -> "I"
                        'ğ' -> "g"
                        'Ğ' -> "G"
                        'ö' -> "o"
                        'Ö' -> "O"
                        'ü' -> "u"
                        'Ü' -> "U"
                        'ç' -> "c"
                        'Ç' -> "C"
                        'ş' -> "s"
                        'Ş' -> "S"
                        '₼' -> "AZN"
                        else -> char.toString()
                    }
                )
            }
        }
    }

    /**
     * Inner so it can reach the outer wrapText and transliterate. Commands and text accumulate in
     * output in call order, and nothing reaches a printer until the caller sends what build
     * returns.
     */
    private inner class EscPosCommandBuilder(val lineWidth: Int) {
        private val output = ByteArrayOutputStream()
        /**
         * Charset.forName throws for an unsupported name, so devices without CP857 fall back to
         * UTF-8.
         */
        private val charset = runCatching { Charset.forName("CP857") }.getOrDefault(Charsets.UTF_8)

        fun initialize() {
            // ESC @ resets the printer to its default mode before any other command.
            raw(0x1B, 0x40)
        }

        fun selectCodePage() {
            // ESC t selects the printer's character table for the bytes that writeLine sends.
            raw(0x1B, 0x74, 0x17)
        }

        /**
         * Each style method sets alignment, bold and size explicitly first, so no method inherits
         * modes left by the previous call.
         */
        fun text(line: String) {
            align(0)
            boldEnabled(false)
            size(0)
            writeWrapped(line)
        }

        fun bold(line: String) {
            align(0)
            boldEnabled(true)
            size(0)
            writeWrapped(line)
            boldEnabled(false)
        }

        fun center(line: String) {
            align(1)
            boldEnabled(false)
            size(0)
            // Centered lines are trimmed so a wrap indent does not shift them off center.
            writeWrapped(line, true)
            align(0)
        }

        fun centerBold(line: String) {
            align(1)
            boldEnabled(true)
            size(0)
            writeWrapped(line, true)
            boldEnabled(false)
            align(0)
        }

        fun italicBoldCentered(line: String) {
            align(1)
            italicEnabled(true)
            boldEnabled(true)
            size(0)
            writeWrapped(line, true)
            boldEnabled(false)
            italicEnabled(false)
            align(0)
        }

        fun title(line: String) {
            align(1)
            boldEnabled(true)
            // GS ! with 0x11 prints at double width and double height. Size 0 is restored
            // afterwards so later lines print normally.
            size(0x11)
            writeWrapped(line, true)
            size(0)
            boldEnabled(false)
            align(0)
        }

        fun bigTotal(line: String) {
            align(1)
            boldEnabled(true)
            size(0x11)
            writeWrapped(line, true)
            size(0)
            boldEnabled(false)
            align(0)
        }

        fun divider() {
            // Exactly lineWidth dashes, so the rule fills one printed line.
            text("-".repeat(lineWidth))
        }

        fun twoColumn(left: String, right: String) {
            align(0)
            boldEnabled(false)
            size(0)
            // The right text is kept up to half the width and the left is clipped to fit. At 32
            // columns, "Cem" and "12.50 AZN" (9 characters) get a 20-space gap, making 32
            // characters.
            val line = padTwoColumns(transliterate(left), transliterate(right), lineWidth)
            writeLine(line)
        }

        fun itemColumnsHeader() {
            // Header widths 20+6+10+12 sum to 48 and 12+4+8+8 to 32. numericItemLine uses the same
            // widths so its numbers sit under these headings.
            if (lineWidth >= 48) {
                writeLine(
                    padEnd("Məhsul", 20) +
                        padStart("Miq", 6) +
                        padStart("Qiymət", 10) +
                        padStart("Cəm", 12)
                )
            } else {
                writeLine(padEnd("Mehsul", 12) + padStart("Miq", 4) + padStart("Qiymet", 8) + padStart("Cem", 8))
            }
        }

        fun numericItemLine(qty: String, unitPrice: String, total: String) {
            if (lineWidth >= 48) {
                writeLine(padEnd("", 20) + padStart(transliterate(qty), 6) + padStart(transliterate(unitPrice), 10) + padStart(transliterate(total), 12))
            } else {
                writeLine(padEnd("", 12) + padStart(transliterate(qty), 4) + padStart(transliterate(unitPrice), 8) + padStart(transliterate(total), 8))
            }
        }

        fun textCenteredOrLeft(text: String, centered: Boolean) {
            if (centered) center(text) else text(text)
        }

        fun blankLine() = raw(0x0A)

        fun feed(lines: Int) {
            repeat(lines) { raw(0x0A) }
        }

        fun cut() {
            raw(0x1D, 0x56, 0x00)
        }

        /**
         * Packs one bit per dot, most significant bit leftmost, with rows padded to whole bytes.
         * At width 100 each row takes 13 bytes, and the pixel at x=10 sets mask 0x20 in byte 1 of
         * its row.
         */
        fun raster(bitmap: Bitmap, maxWidthDots: Int) {
            val resized = resizeBitmap(bitmap, maxWidthDots)
            val widthBytes = (resized.width + 7) / 8
            val data = ByteArray(widthBytes * resized.height)
            for (y in 0 until resized.height) {
                for (x in 0 until resized.width) {
                    val pixel = resized.getPixel(x, y)
                    val alpha = Color.alpha(pixel)
                    val gray = (0.299f * Color.red(pixel)) + (0.587f * Color.green(pixel)) + (0.114f * Color.blue(pixel))
                    // A pixel is dark only when it is mostly opaque and its luminance is below
                    // 180, so transparent areas print white. Pure red gives 76.2 and prints dark.
                    val isDark = alpha > 127 && gray < 180f
                    if (isDark) {
                        val index = (y * widthBytes) + (x / 8)
                        data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                    }
                }
            }
            align(1)
            // GS v 0: raster bit image, width in bytes and height in dots as little-endian pairs.
            raw(0x1D, 0x76, 0x30, 0x00, widthBytes and 0xFF, (widthBytes shr 8) and 0xFF, resized.height and 0xFF, (resized.height shr 8) and 0xFF)
            output.write(data)
            raw(0x0A)
            align(0)
            // Only a scaled copy is recycled; the bitmap passed in is left alone.
            if (resized !== bitmap) resized.recycle()
        }

        fun build(): ByteArray = output.toByteArray()

        /**
         * Only shrinks, never enlarges. A 1000×500 image with a 384 limit gets ratio 0.384 and
         * becomes 384×192, and the height never drops below 1.
         */
        private fun resizeBitmap(bitmap: Bitmap, maxWidthDots: Int): Bitmap {
            if (bitmap.width <= maxWidthDots) return bitmap
            val ratio = maxWidthDots.toFloat() / bitmap.width
            return Bitmap.createScaledBitmap(bitmap, maxWidthDots, max(1, (bitmap.height * ratio).roundToInt()), true)
        }

        private fun writeWrapped(text: String, centered: Boolean = false) {
            wrapText(text, lineWidth).forEach { line ->
                val value = if (centered) line.trim() else line
                writeLine(value)
            }
        }

        private fun writeLine(value: String) {
            // Transliterating here as well means twoColumn, headers and item rows are also mapped
            // to ASCII before encoding.
            output.write(transliterate(value).toByteArray(charset))
            raw(0x0A)
        }

        private fun align(value: Int) = raw(0x1B, 0x61, value)

        private fun boldEnabled(enabled: Boolean) = raw(0x1B, 0x45, if (enabled) 1 else 0)

        private fun italicEnabled(enabled: Boolean) = raw(0x1B, 0x34, if (enabled) 1 else 0)

        private fun size(value: Int) = raw(0x1D, 0x21, value)

        /**
         * OutputStream.write(int) keeps only the low 8 bits, so each Int argument becomes one
         * command byte.
         */
        private fun raw(vararg bytes: Int) {
            bytes.forEach { output.write(it) }
        }

        private fun padTwoColumns(left: String, right: String, width: Int): String {
            val safeRight = if (right.length > width / 2) right.take(width / 2) else right
            val maxLeft = max(0, width - safeRight.length - 1)
            val safeLeft = if (left.length > maxLeft) left.take(maxLeft) else left
            val gap = max(1, width - safeLeft.length - safeRight.length)
            return safeLeft + " ".repeat(gap) + safeRight
        }

        private fun padEnd(value: String, width: Int): String {
            val transliterated = transliterate(value)
            val clipped = transliterated.take(width)
            return clipped + " ".repeat(max(0, width - clipped.length))
        }

        private fun padStart(value: String, width: Int): String {
            val transliterated = transliterate(value)
            // An over-long value keeps its rightmost characters, while padEnd keeps the leftmost.
            val clipped = transliterated.takeLast(width)
            return " ".repeat(max(0, width - clipped.length)) + clipped
        }
    }

    companion object {
        fun resultToJavascript(result: PrintBridgeResult): String {
            // JSONObject.quote turns the JSON text into an escaped, quoted string literal, so
            // _deliver receives a string rather than an object literal.
            val payload = JSONObject.quote(result.toJson())
            return "window.chrome.webview._deliver($payload)"
        }
    }
}
