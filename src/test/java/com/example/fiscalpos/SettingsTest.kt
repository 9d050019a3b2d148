/*
 * Robolectric tests of the settings dialog and of AppSettingsStore. Each test stores an admin
 * session valid for a minute so MainActivity opens; openSettings then builds the options menu,
 * selects its item and answers the password prompt, returning the settings dialog only when one
 * opened. The tests cover wrong and right passwords, loading and saving fields and printer rows,
 * each save check, the test-print button, printer resolution by name and the parsing of stored
 * mappings. One PrinterServer listens as a printer and is stopped after each test.
 */
package com.example.fiscalpos

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val printer = PrinterServer()
    /**
     * A getter, so each use makes a new store that reads the current preferences.
     */
    private val store get() = AppSettingsStore(app)

    @Before
    fun setUp() {
        SessionStore(app).save(StoredSession("admin", "Admin", "https://app.till-service.example/s", System.currentTimeMillis() + 60_000))
    }

    @After
    fun tearDown() = printer.stop()

    /** Opens settings from the web app's menu with [password]; the settings dialog, or null. */
    private fun openSettings(password: String): AlertDialog? {
        val main = launch(Intent(app, MainActivity::class.java))
        val menu = RoboMenu(main)
        // The menu is built by calling the activity's own callbacks, then its first item is
        // selected.
        main.onCreateOptionsMenu(menu)
        assertEquals(app.getString(R.string.settings), menu.getItem(0).title)
        main.onOptionsItemSelected(menu.getItem(0))
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.findViewById<EditText>(R.id.settingsPasswordPromptEditText)!!.setText(password)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // A wrong password leaves the prompt as the latest dialog, which reads as null here.
        return (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== prompt }
    }

    private fun AlertDialog.field(id: Int): EditText = findViewById(id)!!

    private fun AlertDialog.rows(): ViewGroup = findViewById(R.id.printerRowsContainer)!!

    private fun View.field(id: Int): EditText = findViewById(id)

    private fun AlertDialog.save() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Test
    fun wrongPasswordOpensNothingRightOneShowsStoredSettings() {
        store.save(AppSettings(tenantToken = "t-9", defaultPrinterIp = "127.0.1.5", printerMappings = listOf(PrinterMapping("Bar", "127.0.1.6", 9101))))
        assertNull(openSettings("1234"))
        assertEquals(app.getString(R.string.wrong_settings_password), toast)

        // A store saved without a settingsPassword still opens with the password AppSettings
        // carries by default.
        val dialog = openSettings("0010")!!
        // Fields not set in the saved settings show their defaults, such as port 9100.
        assertEquals(AppSettingsStore.DEFAULT_BASE_URL, dialog.field(R.id.baseUrlEditText).text.toString())
        assertEquals("t-9", dialog.field(R.id.tenantTokenEditText).text.toString())
        assertEquals("127.0.1.5", dialog.field(R.id.defaultIpEditText).text.toString())
        assertEquals("9100", dialog.field(R.id.defaultPortEditText).text.toString())
        assertEquals("0010", dialog.field(R.id.settingsPasswordEditText).text.toString())
        val row = dialog.rows().getChildAt(0)
        assertEquals(listOf("Bar", "127.0.1.6", "9101"), listOf(R.id.printerNameEditText, R.id.printerIpEditText, R.id.printerPortEditText).map { row.field(it).text.toString() })
    }

    @Test
    fun savedFieldsAndRowsComeBackAndNewMappingPrints() {
        // lanHostIp is set to check that a save from the dialog, which does not show it, keeps it.
        store.save(AppSettings(lanHostIp = "127.0.0.1", printerMappings = listOf(PrinterMapping("Bar", "127.0.1.6", 9100))))
        val dialog = openSettings("0010")!!
        dialog.field(R.id.baseUrlEditText).setText("https://pos.example/")
        dialog.field(R.id.tenantTokenEditText).setText("t-1")
        dialog.field(R.id.defaultPortEditText).setText("9101")
        dialog.field(R.id.settingsPasswordEditText).setText("2468")
        // Removes the only stored row, then adds two blank ones and fills just the first; the
        // second is dropped on save.
        dialog.rows().getChildAt(0).findViewById<View>(R.id.removePrinterButton).performClick()
        repeat(2) { dialog.findViewById<View>(R.id.addPrinterButton)!!.performClick() }
        dialog.rows().getChildAt(0).field(R.id.printerNameEditText).setText("Kassa")
        dialog.rows().getChildAt(0).field(R.id.printerIpEditText).setText("127.0.0.1")
        dialog.rows().getChildAt(0).field(R.id.printerPortEditText).setText(printer.port.toString())
        dialog.save()

        assertFalse(dialog.isShowing)
        assertEquals(app.getString(R.string.settings_saved), toast)
        // The default IP is empty, the blank second row is gone and lanHostIp is kept.
        val expected = AppSettings("https://pos.example/", "t-1", "127.0.0.1", "", 9101, "2468", listOf(PrinterMapping("Kassa", "127.0.0.1", printer.port)))
        assertEquals(expected, store.load())
        // The lowercase name still finds the saved mapping Kassa.
        runBlocking { EscPosPrintBridge(app, store).handleIncomingMessage("""{"type":"print-kitchen","printer":"kassa","text":"yeni"}""") }
        waitFor { printer.jobs.isNotEmpty() }
    }

    @Test
    fun eachSaveCheckKeepsDialogOpenWithItsMessage() {
        val dialog = openSettings("0010")!!
        // Checks run in order and each failure keeps the dialog open: a blank URL first, then port
        // 70000, then a row with a name but no IP.
        dialog.field(R.id.baseUrlEditText).setText(" ")
        dialog.save()
        assertEquals(app.getString(R.string.url_required), toast)
        dialog.field(R.id.baseUrlEditText).setText("https://pos.example/")
        dialog.field(R.id.defaultPortEditText).setText("70000")
        dialog.save()
        assertEquals(app.getString(R.string.invalid_port), toast)
        dialog.field(R.id.defaultPortEditText).setText("9100")
        dialog.findViewById<View>(R.id.addPrinterButton)!!.performClick()
        dialog.rows().getChildAt(0).field(R.id.printerNameEditText).setText("Bar")
        dialog.save()
        assertEquals(app.getString(R.string.printer_row_needs_name_ip), toast)
        assertTrue(dialog.isShowing)
        // None of the failed saves wrote anything.
        assertEquals(AppSettings(), store.load())
    }

    @Test
    fun testPrintReachesPrinterOrShowsError() {
        store.save(AppSettings(printerMappings = listOf(PrinterMapping("Bar", "127.0.0.1", printer.port))))
        val test = openSettings("0010")!!.rows().getChildAt(0).findViewById<View>(R.id.testPrinterButton)
        test.performClick()
        waitFor { toast == app.getString(R.string.test_print_sent) }
        // Exactly one job arrived, and it carries the test-print text.
        assertTrue(String(printer.jobs.single(), Charsets.ISO_8859_1).contains("TEST PRINT"))

        printer.stop()
        test.performClick()
        waitFor { toast != app.getString(R.string.test_print_sent) }
        // With the printer stopped the connection is refused, and the toast shows that exception's
        // message.
        assertTrue(toast, toast.contains("refused"))
    }

    @Test
    fun resolvePrinterMatchesNameInAnyCaseFirstThenDefault() {
        val mappings = listOf(PrinterMapping("Bar", "127.0.2.1", 9101), PrinterMapping("BAR", "127.0.2.2", 9102))
        val settings = AppSettings(defaultPrinterIp = "127.0.2.9", defaultPrinterPort = 9103, printerMappings = mappings)
        // Names are matched trimmed and in any case, and the first matching mapping wins over the
        // later BAR.
        assertEquals(ResolvedPrinter("Bar", "127.0.2.1", 9101), store.resolvePrinter(" bar ", settings))
        // An unknown name falls back to the default printer but keeps the requested name.
        assertEquals(ResolvedPrinter("Kassa", "127.0.2.9", 9103), store.resolvePrinter("Kassa", settings))
        val error = runCatching { store.resolvePrinter("Kassa", settings.copy(defaultPrinterIp = " ")) }.exceptionOrNull()
        // A blank default IP leaves nothing to fall back to, so resolvePrinter throws.
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun storedMappingsDropMalformedEntriesAndDefaultThePort() {
        val prefs = app.getSharedPreferences("fiscal_pos_settings", Context.MODE_PRIVATE)
        // Only the first entry survives: a missing port defaults to 9100, while a blank name, a
        // missing IP and a non-object entry are each dropped.
        prefs.edit().putString("printer_mappings", """[{"name":"Bar","ip":"127.0.2.1"},{"name":"","ip":"127.0.2.2"},{"name":"X"},7]""").commit()
        assertEquals(listOf(PrinterMapping("Bar", "127.0.2.1", 9100)), store.load().printerMappings)
        prefs.edit().putString("printer_mappings", "{not json").commit()
        // Text that is not JSON yields no mappings instead of an error.
        assertEquals(emptyList<PrinterMapping>(), store.load().printerMappings)
    }
}
