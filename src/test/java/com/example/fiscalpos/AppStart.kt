package com.example.fiscalpos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test): runs the app from its launcher intent in Robolectric, with the LAN
 * pairing stand-in answering on 127.0.0.1:5005, prints which screen shows and writes it to
 * target/start-screen.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppStart {
    /**
     * Marked as a test only so the runner starts it; it asserts nothing.
     */
    @Test
    fun start() {
        // Installed before any store that needs the keystore is created.
        FakeAndroidKeyStore.install()
        val pairing = PairingServer(System.getProperty("tenant.token", "demo-tenant")).apply { start() }
        // Points LAN lookup at loopback, where the pairing server listens.
        AppSettingsStore(app).saveLanHostIp("127.0.0.1")
        try {
            val activity = launchApp()
            // MainActivity has no such view; null is not VISIBLE, so the wait ends at once there.
            waitFor { activity.findViewById<View?>(R.id.loginProgress)?.visibility != View.VISIBLE }
            val screen = when {
                activity is MainActivity -> "web app"
                activity.findViewById<View>(R.id.waiterForm).visibility == View.VISIBLE -> "login: waiter PIN form"
                else -> "login: admin form"
            }
            val view = activity.window.decorView
            // NATIVE graphics mode is what makes this draw real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Fiscal POS started: ${activity.javaClass.simpleName}, $screen; picture in target/start-screen.png")
        } finally {
            // Stops the pairing server even when the start fails.
            pairing.stop()
        }
    }
}
