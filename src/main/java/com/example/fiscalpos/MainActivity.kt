/*
 * Opens the web till for a stored, unexpired session and passes its print requests on to network
 * printers; without such a session it hands over to LoginActivity and finishes. After every page
 * load a script defines window.chrome.webview on top of the FiscalPosBridge interface, so page
 * messages reach PageBridge. PageBridge passes the JSON to EscPosPrintBridge on a main-thread
 * scope and evaluates the resulting script back into the page. The options menu leads through a
 * password prompt to a settings dialog that edits AppSettings, including printer rows that can
 * each send a test print.
 */
package com.example.fiscalpos

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Main dispatcher, because results are written back into the WebView; SupervisorJob keeps one
     * failed print coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * These three are set only once the session check passes; the early-exit path never reaches
     * code that reads them.
     */
    private lateinit var settingsStore: AppSettingsStore
    private lateinit var printBridge: EscPosPrintBridge
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionStore(this).load()
        if (session == null || session.isExpired()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        settingsStore = AppSettingsStore(this)
        printBridge = EscPosPrintBridge(this, settingsStore)

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // The global name registered here is the one the shim script calls, so the two must stay
        // in step.
        webView.addJavascriptInterface(PageBridge(), BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Injected again on every finished load, since each navigation starts with a fresh
                // window object.
                view.evaluateJavascript(WEBVIEW_SHIM, null)
            }
        }
        webView.loadUrl(session.sessionUrl)
    }

    override fun onDestroy() {
        // Cancels pending print and test-print coroutines so none touches this activity's WebView
        // or shows toasts after destruction.
        scope.cancel()
        super.onDestroy()
    }

    /** The page's `window.chrome.webview.postMessage` lands here; results go back through `_deliver`. */
    inner class PageBridge {
        /**
         * Without this annotation the method is not callable from the page. It runs on a WebView
         * background thread, so the work moves onto the main-thread scope, which
         * evaluateJavascript also needs.
         */
        @JavascriptInterface
        fun postMessage(json: String) {
            scope.launch {
                // A null result means the message gets no answer, as with unknown types or text
                // that is not JSON.
                val result = printBridge.handleIncomingMessage(json) ?: return@launch
                webView.evaluateJavascript(EscPosPrintBridge.resultToJavascript(result), null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        askSettingsPassword()
        return true
    }

    private fun askSettingsPassword() {
        val view = layoutInflater.inflate(R.layout.dialog_settings_password, null)
        val input = view.findViewById<EditText>(R.id.settingsPasswordPromptEditText)
        // The entered text is compared with a fresh load of the stored password, so a password
        // just changed in settings takes effect at once.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.enter_settings_password)
            .setView(view)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                if (input.text.toString() == settingsStore.load().settingsPassword) {
                    showSettings()
                } else {
                    toast(getString(R.string.wrong_settings_password))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showSettings() {
        // Read once when the dialog opens; the save keeps its lanHostIp because the dialog has no
        // field for it.
        val settings = settingsStore.load()
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        val baseUrl = view.findViewById<EditText>(R.id.baseUrlEditText)
        val tenantToken = view.findViewById<EditText>(R.id.tenantTokenEditText)
        val defaultIp = view.findViewById<EditText>(R.id.defaultIpEditText)
        val defaultPort = view.findViewById<EditText>(R.id.defaultPortEditText)
        val password = view.findViewById<EditText>(R.id.settingsPasswordEditText)
        val rows = view.findViewById<ViewGroup>(R.id.printerRowsContainer)
        baseUrl.setText(settings.baseUrl)
        tenantToken.setText(settings.tenantToken)
        defaultIp.setText(settings.defaultPrinterIp)
        defaultPort.setText(settings.defaultPrinterPort.toString())
        password.setText(settings.settingsPassword)
        settings.printerMappings.forEach { addPrinterRow(rows, it) }
        view.findViewById<View>(R.id.addPrinterButton).setOnClickListener {
            // New rows start empty with the default port, so an added row left untouched is
            // dropped on save.
            addPrinterRow(rows, PrinterMapping("", "", settings.defaultPrinterPort))
        }

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Set after show() so that a failed check keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Blank or non-numeric text becomes 0, which the range check below rejects with
            // invalid_port, just as it rejects 70000.
            val port = defaultPort.text.toString().trim().toIntOrNull() ?: 0
            val rowsRead = (0 until rows.childCount).map { readPrinterRow(rows.getChildAt(it)) }
            // Null rows stay in rowsRead for the error check; wholly empty rows are dropped here
            // without complaint.
            val mappings = rowsRead.filterNotNull().filter { it.name.isNotBlank() }
            // Only the first failing check is reported: a blank URL wins over a half-filled row,
            // which wins over a bad port.
            val error = when {
                baseUrl.text.isBlank() -> R.string.url_required
                rowsRead.any { it == null } -> R.string.printer_row_needs_name_ip
                // Ports are checked only on kept mappings, so a dropped empty row with port 0 does
                // not block the save.
                port !in 1..65535 || mappings.any { it.port !in 1..65535 } -> R.string.invalid_port
                else -> null
            }
            if (error != null) {
                toast(getString(error))
                return@setOnClickListener
            }
            settingsStore.save(
                AppSettings(
                    baseUrl = baseUrl.text.toString(),
                    tenantToken = tenantToken.text.toString(),
                    lanHostIp = settings.lanHostIp,
                    defaultPrinterIp = defaultIp.text.toString(),
                    defaultPrinterPort = port,
                    settingsPassword = password.text.toString(),
                    printerMappings = mappings,
                )
            )
            toast(getString(R.string.settings_saved))
            dialog.dismiss()
        }
    }

    private fun addPrinterRow(rows: ViewGroup, mapping: PrinterMapping) {
        val row = layoutInflater.inflate(R.layout.item_printer_mapping, rows, false)
        row.findViewById<EditText>(R.id.printerNameEditText).setText(mapping.name)
        row.findViewById<EditText>(R.id.printerIpEditText).setText(mapping.ip)
        row.findViewById<EditText>(R.id.printerPortEditText).setText(mapping.port.toString())
        // Removing the view is enough, because the save reads whatever rows remain in the
        // container.
        row.findViewById<View>(R.id.removePrinterButton).setOnClickListener { rows.removeView(row) }
        row.findViewById<View>(R.id.testPrinterButton).setOnClickListener {
            val printer = readPrinterRow(row)
            // A blank row reads as a mapping with a blank name, so both name and IP must be filled
            // before a test print.
            if (printer == null || printer.name.isBlank()) {
                toast(getString(R.string.printer_row_needs_name_ip))
                return@setOnClickListener
            }
            scope.launch {
                // runCatching turns a failed connection into the toast text instead of an uncaught
                // error on the main thread.
                val sent = runCatching { printBridge.sendTestPrint(ResolvedPrinter(printer.name, printer.ip, printer.port)) }
                toast(sent.exceptionOrNull()?.let { it.message ?: it.toString() } ?: getString(R.string.test_print_sent))
            }
        }
        rows.addView(row)
    }

    /** A wholly empty row reads as a blank mapping; a row with only a name or only an IP as null. */
    private fun readPrinterRow(row: View): PrinterMapping? {
        val name = row.findViewById<EditText>(R.id.printerNameEditText).text.toString().trim()
        val ip = row.findViewById<EditText>(R.id.printerIpEditText).text.toString().trim()
        val port = row.findViewById<EditText>(R.id.printerPortEditText).text.toString().trim().toIntOrNull() ?: 0
        if (name.isBlank() != ip.isBlank()) return null
        return PrinterMapping(name, ip, port)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val BRIDGE_NAME = "FiscalPosBridge"

        /** Defines `window.chrome.webview` for pages written against that bridge. */
        private const val WEBVIEW_SHIM = """(function(){var h=[];window.chrome=window.chrome||{};window.chrome.webview={
postMessage:function(m){FiscalPosBridge.postMessage(typeof m==='string'?m:JSON.stringify(m));},
addEventListener:function(t,f){if(t==='message')h.push(f);},
_deliver:function(j){var d=JSON.parse(j);h.forEach(function(f){f({data:d});});}};})();"""
    }
}
