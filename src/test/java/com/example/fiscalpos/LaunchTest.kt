/*
 * Checks how the launcher routes on session state. With no stored session, and again with one that
 * expired a millisecond ago, launching goes to LoginActivity. With a session valid for another
 * minute it goes to MainActivity, whose WebView has loaded exactly the stored session URL.
 */
package com.example.fiscalpos

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = FakeAndroidKeyStore.install()

    @Test
    fun launcherOpensLoginWithoutValidSessionAndWebAppWithOne() {
        assertTrue(launchApp() is LoginActivity)

        val url = "https://app.till-service.example/session/1"
        SessionStore(app).save(StoredSession("admin", "Admin", url, System.currentTimeMillis() - 1))
        assertTrue(launchApp() is LoginActivity)

        SessionStore(app).save(StoredSession("admin", "Admin", url, System.currentTimeMillis() + 60_000))
        val main = launchApp() as MainActivity
        assertEquals(url, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
