package com.garrilia.primeapk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = "https://example.org/home"
    /**
     * Counts /config requests over every launch in one test and is never reset, so checks compare
     * cumulative totals, such as 2 after a recreate.
     */
    private val hits = AtomicInteger()
    /**
     * A count of 0 lets handlers pass at once; a test swaps in a latch of 1 to hold the reply
     * back. It is volatile because handlers run on server threads.
     */
    @Volatile private var gate = CountDownLatch(0)
    /**
     * Read by the handler on each request, so a new pair affects only later fetches.
     */
    @Volatile private var reply = 200 to """{"status":"SUCCESS","data":{"websiteApkWebsiteURL":"$home"}}"""
    /**
     * Bound when the test instance is built; a test that stops it must call serve again before it
     * expects a reply.
     */
    private var server = serve()

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("primeapk", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    private val web get() = controller.get().findViewById<WebView>(R.id.webView)
    private val progress get() = controller.get().findViewById<ProgressBar>(R.id.progress)
    private val overlay get() = controller.get().findViewById<View>(R.id.retryOverlay)
    private val swipe get() = controller.get().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    /**
     * The latest toast text, or null when no toast has been shown.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /** The config API on api_url: answers every GET with [reply]. */
    private fun serve() = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
        createContext("/config") { exchange ->
            hits.incrementAndGet()
            gate.await()
            val (code, body) = reply
            // The status code from reply goes out as is, so a 500 with a usable body still reaches
            // the app, as configReplyRules checks.
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    @After fun stopServer() {
        // Counting down first frees a handler still parked on a latch of 1, so its thread is not
        // left blocked after the test.
        gate.countDown()
        server.stop(0)
    }

    private fun launch(cache: String? = null) {
        // A null cache stores no home URL, so the next start takes the first-launch path. commit
        // writes synchronously, so onCreate sees the value.
        prefs.edit().clear().putString("last_home_url", cache).commit()
        // setup runs the activity through create to resume. With a cache, the page load happens
        // inside this call, which test two checks at once.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun open() {
        launch()
        await { shadowOf(web).lastLoadedUrl == home }
    }

    /**
     * Tries up to 500 rounds, about 5 s, then fails. idle runs only tasks already due, and the
     * sleep gives the fetch thread time to post. Delayed retries therefore need runToNextTask.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Lets a fetch whose request arrived post its answer to the main thread. */
    private fun settle() = repeat(30) { Thread.sleep(10); shadowOf(getMainLooper()).idle() }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun pressBack() {
        // Sends both halves of a full press, then idles so any work the press posted runs.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(getMainLooper()).idle()
    }

    @Test fun firstLaunchOpensConfiguredHomeAndCachesIt() {
        open()
        assertEquals(home, prefs.getString("last_home_url", null))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test fun cachedHomeOpensAtOnceWhileConfigRefreshesSilently() {
        // The cache already equals the fetched home. The page shows during setup, and after the
        // fetch the same URL is not loaded again.
        launch(cache = home)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        await { hits.get() == 1 }
        settle()
        // A reload would leave the bar up, as no page callbacks follow it here.
        assertEquals("the same URL is not loaded again and the bar goes", View.GONE, progress.visibility)

        // Holding the reply keeps the stale cached page visible until the count-down. Then the
        // fetched home replaces it and overwrites the cache.
        gate = CountDownLatch(1)
        launch(cache = "https://example.org/old")
        assertEquals("https://example.org/old", shadowOf(web).lastLoadedUrl)
        gate.countDown()
        await { shadowOf(web).lastLoadedUrl == home }
        assertEquals(home, prefs.getString("last_home_url", null))

        // With no server and a cache, the failed fetch stays silent: old page kept, no overlay, no
        // toast.
        server.stop(0)
        launch(cache = "https://example.org/old")
        await { progress.visibility == View.GONE }
        assertEquals("https://example.org/old", shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun failingConfigRetriesThenShowsOverlayAndRetryButtonFetchesAgain() {
        server.stop(0)
        launch()
        // Failures one to three each toast retry(n/3) and wait 800, 1500 and 2500 ms. After the
        // third wait, one more failure shows the overlay with a long toast that has no suffix.
        for ((attempt, delay) in listOf(1 to 800L, 2 to 1500L, 3 to 2500L)) {
            await { toast == "API error: ConnectException retry($attempt/3)…" }
            // The first failure may come while setup() moves the clock on: hence the 50 ms.
            val failedAt = SystemClock.uptimeMillis()
            // Advances the clock to the next scheduled task, the retry, so the elapsed time can be
            // compared with the expected delay.
            shadowOf(getMainLooper()).runToNextTask()
            assertEquals(delay.toDouble(), (SystemClock.uptimeMillis() - failedAt).toDouble(), 50.0)
        }
        await { overlay.visibility == View.VISIBLE }
        assertEquals("API error: ConnectException", toast)
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)

        // The click hides the overlay at once and starts a new round. Its first failure toasts
        // retry(1/3) again, so the attempt count starts over.
        controller.get().findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, overlay.visibility)
        await { toast == "API error: ConnectException retry(1/3)…" }
        // Restarting the server before the 800 ms wait runs lets that retry succeed.
        server = serve()
        shadowOf(getMainLooper()).runToNextTask()
        await { shadowOf(web).lastLoadedUrl == home }
    }

    @Test fun configReplyRules() {
        fun resultOf(code: Int, body: String): String? {
            reply = code to body
            launch()
            // Stops on a loaded page or a hidden bar, which marks a failed fetch. The result is
            // the URL or the failure toast.
            await { shadowOf(web).lastLoadedUrl != null || progress.visibility == View.GONE }
            return shadowOf(web).lastLoadedUrl ?: toast
        }
        val invalid = "Config invalid (HTTP=200). retry(1/3)…"
        // A non-blank "url" wins over "homeUrl" and a blank one falls through. The nested form
        // needs status exactly "SUCCESS". http is accepted, while ftp, a blank URL or non-JSON
        // count as invalid, and the message names the HTTP code.
        assertEquals("https://a/", resultOf(200, """{"url":"https://a/","homeUrl":"https://b/"}"""))
        assertEquals("https://b/", resultOf(200, """{"url":" ","homeUrl":"https://b/"}"""))
        assertEquals("https://c/", resultOf(200, """{"homeUrl":"","status":"SUCCESS","data":{"websiteApkWebsiteURL":"https://c/"}}"""))
        assertEquals("http://c/", resultOf(200, """{"status":"SUCCESS","data":{"websiteApkWebsiteURL":"http://c/"}}"""))
        assertEquals(invalid, resultOf(200, """{"status":"success","data":{"websiteApkWebsiteURL":"https://c/"}}"""))
        assertEquals(invalid, resultOf(200, """{"status":"SUCCESS","data":{"websiteApkWebsiteURL":" "}}"""))
        assertEquals(invalid, resultOf(200, """{"url":"ftp://a/"}"""))
        assertEquals(invalid, resultOf(200, "not json"))
        assertEquals("https://e/", resultOf(500, """{"url":"https://e/"}"""))
        assertEquals("Config invalid (HTTP=500). retry(1/3)…", resultOf(500, "oops"))
    }

    @Test fun pullToRefreshReloadsAndPageEndStopsIndicators() {
        open()
        // The listener is read from the private field mListener so onRefresh can be called
        // directly. That call reloads once.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Both a finished page and a main-frame load error stop the spinner and hide the bar.
        for (end in listOf({ client.onPageFinished(web, home) }, { client.onReceivedError(web, request(home), error) })) {
            swipe.isRefreshing = true
            progress.visibility = View.VISIBLE
            end()
            assertFalse(swipe.isRefreshing)
            assertEquals(View.GONE, progress.visibility)
        }
    }

    @Test fun pageProgressShowsBetweenOneAndNinetyNine() {
        open()
        val chrome = shadowOf(web).webChromeClient
        // The bar shows only for values strictly between 0 and 100, and then carries the value; 0
        // and 100 hide it.
        for ((value, shown) in listOf(1 to true, 0 to false, 99 to true, 100 to false)) {
            chrome.onProgressChanged(web, value)
            assertEquals("progress $value", if (shown) View.VISIBLE else View.GONE, progress.visibility)
            if (shown) assertEquals(value, progress.progress)
        }
        // While the swipe spinner runs, the bar stays hidden even in mid-load.
        swipe.isRefreshing = true
        chrome.onProgressChanged(web, 50)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test fun appLinksGoToOtherAppsAndOthersStayInWebView() {
        open()
        val client = shadowOf(web).webViewClient
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val links = listOf("tel:123", "mailto:a@b.c", "sms:123", "whatsapp://send?text=hi").map { it to it }
        // For an intent: URL, the expected data is its scheme applied to its host and path.
        for ((url, data) in links + ("intent://scan/#Intent;scheme=zxing;end" to "zxing://scan/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val sent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(data, sent.dataString)
        }
        // An https link returns false, so the WebView loads it and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/page")))
        assertNull(app.nextStartedActivity)

        // From here startActivity throws when nothing resolves. tel: still returns true, so the
        // WebView does not try to load it.
        app.checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
    }

    @Test fun backWalksHistoryThenNeedsSecondPressToExit() {
        open()
        // Two history entries give the first press a page to go back to.
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory("https://example.org/page")
        pressBack()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(controller.get().isFinishing)

        pressBack()
        assertEquals("Tekan sekali lagi untuk keluar", toast)
        assertFalse(controller.get().isFinishing)
        // Sleeping 1600 ms outlasts the exit window, so that press only toasts again, making a
        // count of 2. The quick press after it finishes the activity.
        Thread.sleep(1600)
        pressBack()
        assertFalse("a press after 1.5 s only toasts again", controller.get().isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        pressBack()
        assertTrue(controller.get().isFinishing)
    }

    @Test fun recreationRestoresHistoryAndRefreshesConfigSilently() {
        open()
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory("https://example.org/page")
        // The rebuilt activity restores both history entries and fetches config again without
        // reloading the page shown.
        controller.recreate()
        assertEquals(2, web.copyBackForwardList().size)
        assertEquals(View.GONE, overlay.visibility)
        await { hits.get() == 2 }
        settle()
        assertEquals("the page shown stays", "https://example.org/page", shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)
    }
}
