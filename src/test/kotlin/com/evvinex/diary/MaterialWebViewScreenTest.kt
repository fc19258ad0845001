/*
 * Shows MaterialWebViewScreen for a made-up book directly as the activity's content, with no
 * sign-in or navigation. It finds the screen's WebView in the view tree and replays, through the
 * shadow's WebViewClient, the callbacks of a failing main-frame load. It then expects the error
 * message and retry button to stay after onPageFinished, so a finish that follows an error keeps
 * the error panel.
 */
package com.evvinex.diary

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.evvinex.diary.model.native_.NativeBook
import com.evvinex.diary.webview.MaterialWebViewScreen
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A book's material inside the app, as the WebView reports its load. */
@RunWith(RobolectricTestRunner::class)
class MaterialWebViewScreenTest {
    private val diary = DiaryRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    /**
     * Depth-first search: returns the view itself if it is a WebView, otherwise the first WebView
     * among the children in order, or null.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() } }

    @Test
    fun aFailedPageKeepsItsErrorPanelAfterItFinishes() {
        val url = "https://books.example/physics"
        compose.runOnUiThread {
            compose.activity.setContent { MaterialWebViewScreen(NativeBook("b9", "Физика", url, "", "", 0), "ru", {}) }
        }
        compose.waitForIdle()
        val webView = checkNotNull(compose.activity.window.decorView.webView())
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            // The request is marked as the main frame, so the error belongs to the page itself
            // rather than to a subresource.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val offline = object : WebResourceError() {
            // A host-lookup failure with a disconnected description imitates an offline device.
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_INTERNET_DISCONNECTED"
        }
        // The WebView's order for a main page that fails: it starts, the error comes, it finishes.
        compose.runOnUiThread {
            // The shadow hands back the client the screen installed on the WebView, so these calls
            // reach the screen's own handling.
            val client = shadowOf(webView).webViewClient
            client.onPageStarted(webView, url, null)
            client.onReceivedError(webView, request, offline)
            client.onPageFinished(webView, url)
        }
        compose.waitForText("Не удалось открыть материал.")
        compose.waitForText("Повторить")
    }
}
