package com.example.fiscalpos

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.Inet4Address
import java.net.NetworkInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/** LanTokenClient.discover() probes the whole /24 of a site-local address: never from here. */
fun checkNoSiteLocalAddress() {
    val siteLocal = NetworkInterface.networkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }.filter { it is Inet4Address && it.isSiteLocalAddress }
    check(siteLocal.isEmpty()) { "site-local address $siteLocal: the LAN scan would leave this machine" }
}

/** Runs the main looper until [done] holds, while the app's IO work goes on. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle() runs only tasks already queued; what IO threads post later is picked up on a
        // later pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Checked after done(), so a condition met at the deadline still passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts the activity that [intent] names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

/** The launcher activity from the manifest's launcher intent, then each activity that it opens. */
fun launchApp(): Activity {
    checkNoSiteLocalAddress()
    var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    // nextStartedActivity consumes each intent, so every activity launches once; null ends the
    // chain.
    while (true) activity = launch(shadowOf(activity).nextStartedActivity ?: return activity)
}

fun <T : View> Dialog.find(type: Class<T>): T = window!!.decorView.find(type)

/**
 * Pre-order: the match nearest the root wins, earlier children first; no match throws
 * NoSuchElementException.
 */
fun <T : View> View.find(type: Class<T>): T = all(this).filterIsInstance(type).first()

private fun all(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
