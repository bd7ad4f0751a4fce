package com.garrilia.primeapk

import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=Launch` (see README).
 * Runs the main looper and its clock until the config call has ended, in a page loaded or the
 * retry overlay shown, and prints what the app shows. Surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val overlay = activity.findViewById<View>(R.id.retryOverlay)
        var toasts = 0
        while (true) {
            // idleFor runs posted tasks and moves the looper clock 50 ms, so delayed retries come
            // due. The sleep below gives the config reply, which arrives off the main thread, real
            // time to land.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            // Counting the toasts prints each new one once, since only the latest toast's text can
            // be read.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            // There is no time limit: the loop ends only on a loaded URL or the retry overlay.
            if (webView.url != null || overlay.visibility == View.VISIBLE) break
            Thread.sleep(50)
        }
        println("page shown: ${webView.url}")
        println("retry overlay: ${if (overlay.visibility == View.VISIBLE) "up" else "down"}")
        println("last toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
