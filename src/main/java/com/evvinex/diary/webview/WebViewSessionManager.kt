package com.evvinex.diary.webview

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The WebView session is the process-wide cookie store plus web storage. The native screens share
 * it, because DiaryApiClient reads the session cookie from the same CookieManager.
 */
object WebViewSessionManager {

    // Writes cookies still held in memory to disk, so the session survives a killed process.
    fun flush() {
        CookieManager.getInstance().flush()
    }

    /**
     * Removes cookies, web storage and, when a WebView is given, its cache and history. onComplete
     * runs once, after the cookies are gone, so a caller can switch to the signed-out state
     * safely.
     */
    fun clear(webView: WebView?, onComplete: () -> Unit) {
        val completed = AtomicBoolean(false)
        val finish = {
            // Guards against a callback that fires twice and against the fallback below racing it.
            if (completed.compareAndSet(false, true)) {
                runCatching { CookieManager.getInstance().flush() }
                onComplete()
            }
        }

        // Storage, cache and history are cleared before the cookies, so they are already gone when
        // the removal callback reports the end of the sign-out.
        runCatching { WebStorage.getInstance().deleteAllData() }
        webView?.let { view ->
            runCatching {
                view.clearCache(true)
                view.clearHistory()
            }
        }

        try {
            CookieManager.getInstance().removeAllCookies { finish() }
        } catch (error: Throwable) {
            // Without a working cookie store there is nothing left to wait for; sign-out still
            // has to finish.
            finish()
        }
    }

    /**
     * Called before the first load. WebView blocks third-party cookies by default, so they are
     * allowed here for this WebView only; the process-wide setting covers first-party ones.
     */
    fun setupCookies(webView: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }
}
