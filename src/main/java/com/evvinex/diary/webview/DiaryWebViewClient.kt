/*
 * Tracks page-load state for the main WebView and decides which navigations stay inside it. A page
 * start clears the error and marks loading. A page finish flushes the session, clears loading and
 * injects the bridge script. Only main-frame failures are reported as errors.
 */
package com.evvinex.diary.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.evvinex.diary.bridge.BridgeScriptInjector

class DiaryWebViewClient(
    private val externalIntentLauncher: ExternalIntentLauncher,
    private val onUrlChanged: (String) -> Unit,
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onError: (String?) -> Unit
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleUrl(request.url)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleUrl(Uri.parse(url))
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onLoadingChanged(true)
        // A fresh load clears any error left from the previous page.
        onError(null)
        if (url != null && url.isNotBlank()) {
            onUrlChanged(url)
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        WebViewSessionManager.flush()
        onLoadingChanged(false)
        if (url != null && url.isNotBlank()) {
            onUrlChanged(url)
        }
        // Each finished document starts without the bridge, so it is injected after every load.
        BridgeScriptInjector.inject(view)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        // Failures of subresources such as images are ignored.
        if (request.isForMainFrame) {
            onError(error.description?.toString() ?: "Ошибка загрузки")
        }
    }

    /**
     * Returns false to keep the load in WebView. blob, data and about always stay inside, and
     * intent URIs always go out. Every other URL follows ExternalUrlPolicy. For an external URL
     * the result is the launch result, so a failed launch lets WebView load the URL itself.
     */
    private fun handleUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase().orEmpty()

        if (scheme == "blob" || scheme == "data" || scheme == "about") {
            return false
        }

        if (scheme == "intent") {
            return externalIntentLauncher.open(uri.toString())
        }

        return if (ExternalUrlPolicy.shouldStayInWebView(uri)) {
            false
        } else {
            externalIntentLauncher.open(uri.toString())
        }
    }
}
