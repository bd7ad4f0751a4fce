/*
 * Shows a web page in a WebView whose address comes from a JSON config fetched over HTTP, and
 * keeps the last good address in shared preferences so later launches can show it at once.
 * onCreate picks one of three start paths: restored WebView state, a cached URL, or a fresh fetch.
 * fetchConfigAndOpen does the request on a background thread and passes the result to the UI
 * thread. There, a valid URL is stored and loaded, and any failure goes to handleConfigFail, which
 * falls back to the cache, schedules delayed retries or shows the retry overlay. retryAttempt is
 * shared by the retry button, the scheduled retries and successful fetches.
 */
package com.garrilia.primeapk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.abs

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var retryOverlay: LinearLayout
    private lateinit var btnRetry: Button

    /**
     * Holds only the last valid home URL under PREF_LAST_HOME_URL. It is written after each
     * successful config fetch and read at startup and on failure.
     */
    private val prefs by lazy { getSharedPreferences("primeapk", MODE_PRIVATE) }
    private val PREF_LAST_HOME_URL = "last_home_url"

    /**
     * Starts at zero, so the first back press always shows the exit toast rather than exiting.
     */
    private var lastBackPressMs = 0L
    /**
     * Counts the automatic retries since the last reset. The retry button and any successful fetch
     * reset it, and maxRetry caps a chain at one first request plus three retries.
     */
    private var retryAttempt = 0
    private val maxRetry = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progress = findViewById(R.id.progress)
        retryOverlay = findViewById(R.id.retryOverlay)
        btnRetry = findViewById(R.id.btnRetry)

        initWebView()

        // Pull-to-refresh reloads only the current page, not the config. The page clients below
        // clear the refreshing indicator when a load finishes or fails.
        swipeRefresh.setOnRefreshListener { webView.reload() }
        btnRetry.setOnClickListener {
            retryAttempt = 0
            fetchConfigAndOpen(withAutoRetry = true, silent = false)
        }

        // After a restore, the WebView already has a URL, so the silent fetch reloads only if the
        // configured URL differs from the stored one.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            hideRetry()
            fetchConfigAndOpen(withAutoRetry = false, silent = true)
            return
        }

        // With a cached URL, the page shows at once and the config is refreshed quietly. Without
        // one, the fetch is visible and retries itself.
        val cache = prefs.getString(PREF_LAST_HOME_URL, null)
        if (!cache.isNullOrBlank()) {
            webView.loadUrl(cache)
            fetchConfigAndOpen(withAutoRetry = false, silent = true)
        } else {
            fetchConfigAndOpen(withAutoRetry = true, silent = false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView history into the bundle for the restoreState call in onCreate.
        webView.saveState(outState)
    }

    private fun initWebView() {
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.loadsImagesAutomatically = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.allowFileAccess = false
        s.allowContentAccess = true
        s.setSupportMultipleWindows(false)

        webView.isVerticalScrollBarEnabled = false
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            // The tel, mailto, sms and whatsapp schemes and intent: URLs are handed to other apps,
            // and returning true stops the WebView from loading them. A null scheme becomes "" and
            // stays in the WebView, as do http and https.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme ?: ""
                if (scheme in listOf("tel", "mailto", "sms", "whatsapp") || uri.toString().startsWith("intent:")) {
                    openExternal(uri)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipeRefresh.isRefreshing = false
                progress.visibility = ProgressBar.GONE
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Cukup matikan progress.
                swipeRefresh.isRefreshing = false
                progress.visibility = ProgressBar.GONE
                super.onReceivedError(view, request, error)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // While the swipe indicator shows, the bar is left alone. Otherwise 45 shows the
                // bar at 45, while 0 or 100 hides it.
                if (!swipeRefresh.isRefreshing) {
                    if (newProgress in 1..99) {
                        progress.visibility = ProgressBar.VISIBLE
                        progress.progress = newProgress
                    } else {
                        progress.visibility = ProgressBar.GONE
                    }
                }
            }
        }
    }

    private fun openExternal(uri: Uri) {
        // intent: URLs are parsed into the intent they describe; other links are viewed as they are.
        // Exceptions are swallowed, so a link with no app to handle it does nothing.
        try {
            val link = uri.toString()
            startActivity(if (link.startsWith("intent:")) Intent.parseUri(link, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) { }
    }

    /**
     * Perilaku:
     * - Jika silent=true → request config di background tanpa overlay/toast error.
     * - Jika withAutoRetry=true → auto-retry terbatas saat gagal dan belum ada cache.
     */
    private fun fetchConfigAndOpen(withAutoRetry: Boolean, silent: Boolean) {
        val baseUrl = getString(R.string.api_url)
        // A blank resource stops before any thread starts. Silent callers then get no message at
        // all.
        if (baseUrl.isBlank()) {
            if (!silent) showRetry("API_URL kosong. Pastikan resValue api_url ada di flavor.")
            return
        }

        runOnUiThread {
            if (!silent) hideRetry()
            progress.visibility = ProgressBar.VISIBLE
            progress.progress = 8
        }

        Thread {
            try {
                // Connect and read each time out after 8000 ms, and the timeout exception reaches
                // the catch below.
                val conn = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                }
                val code = conn.responseCode
                // A non-2xx reply reads errorStream, which may be null. That gives an empty body,
                // JSONObject("") throws, extractHomeUrl returns null, and the user sees "Config
                // invalid (HTTP=code)".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                conn.disconnect()
                val url = sanitizeUrl(extractHomeUrl(body))

                // Views and prefs are touched only on the UI thread.
                runOnUiThread {
                    if (url != null) {
                        retryAttempt = 0
                        hideRetry()
                        // Read before the overwrite so the comparison is against the previous
                        // value.
                        val knownUrl = prefs.getString(PREF_LAST_HOME_URL, null)
                        prefs.edit().putString(PREF_LAST_HOME_URL, url).apply()
                        // Reloads only when nothing is shown or the configured URL differs from the
                        // stored one, so a silent refresh after a cache or state restore keeps the
                        // page the user is on.
                        if (webView.url.isNullOrBlank() || knownUrl != url) {
                            webView.loadUrl(url)
                        } else {
                            progress.visibility = ProgressBar.GONE
                        }
                    } else {
                        handleConfigFail("Config invalid (HTTP=$code).", withAutoRetry, silent)
                    }
                }
            } catch (e: Exception) {
                // Network or URL exceptions are reported by class name only.
                runOnUiThread { handleConfigFail("API error: ${e.javaClass.simpleName}", withAutoRetry, silent) }
            }
        }.start()
    }

    private fun handleConfigFail(msg: String, withAutoRetry: Boolean, silent: Boolean) {
        progress.visibility = ProgressBar.GONE
        // Any cached URL takes priority, so no retry or overlay happens even when withAutoRetry is
        // true.
        val cache = prefs.getString(PREF_LAST_HOME_URL, null)
        if (!cache.isNullOrBlank()) {
            // Pastikan cache tetap terbuka; tidak perlu overlay.
            if (webView.url.isNullOrBlank()) webView.loadUrl(cache)
            if (!silent) Toast.makeText(this, "$msg (pakai cache)", Toast.LENGTH_SHORT).show()
            return
        }
        if (withAutoRetry && retryAttempt < maxRetry) {
            retryAttempt++
            val delay = when (retryAttempt) {
                1 -> 800L
                2 -> 1500L
                else -> 2500L
            }
            if (!silent) Toast.makeText(this, "$msg retry($retryAttempt/$maxRetry)…", Toast.LENGTH_SHORT).show()
            // Posting on the WebView's handler runs the retry on the UI thread.
            webView.postDelayed({ fetchConfigAndOpen(true, silent) }, delay)
        } else {
            // A silent failure with no cache ends with only the progress bar hidden.
            if (!silent) showRetry(msg)
        }
    }

    private fun showRetry(msg: String) {
        retryOverlay.visibility = LinearLayout.VISIBLE
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
    private fun hideRetry() {
        retryOverlay.visibility = LinearLayout.GONE
    }

    // Hanya terima URL http/https yang tidak kosong
    private fun sanitizeUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        if (!raw.startsWith("https://") && !raw.startsWith("http://")) return null
        return raw
    }

    private fun extractHomeUrl(json: String): String? {
        return try {
            val root = JSONObject(json)
            if (root.optString("url").isNotBlank()) return root.optString("url")
            if (root.optString("homeUrl").isNotBlank()) return root.optString("homeUrl")
            val status = root.optString("status")
            val data = root.optJSONObject("data")
            val u = data?.optString("websiteApkWebsiteURL") ?: ""
            when {
                status == "SUCCESS" && u.isNotBlank() -> u
                else -> null
            }
        } catch(e: Exception) { null }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the WebView history and reaches the exit logic only when no history
            // is left.
            if (webView.canGoBack()) { webView.goBack(); return true }
            val now = System.currentTimeMillis()
            // A second press within 1500 ms goes to the default handling. abs also treats a clock
            // that moved backwards by less than 1500 ms as a second press.
            if (abs(now - lastBackPressMs) < 1500) return super.onKeyDown(keyCode, event)
            lastBackPressMs = now
            Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
