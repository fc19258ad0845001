/*
 * Hosts the app's WebView inside Compose. The factory builds and configures the WebView once,
 * wires the chrome client, page client, download listener and JavaScript bridge, reports the view
 * through onWebViewCreated and then loads the start page. update reports the same view again on
 * each recomposition. When the screen leaves the composition, WebViewSessionManager.flush runs if
 * webViewProvider still returns a view.
 */
package com.evvinex.diary.webview

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.evvinex.diary.bridge.DiaryNativeBridge
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.downloads.DownloadHandler

@Composable
fun WebViewScreen(
    modifier: Modifier = Modifier,
    webViewProvider: () -> WebView?,
    onWebViewCreated: (WebView) -> Unit,
    chromeClient: DiaryWebChromeClient,
    webViewClient: DiaryWebViewClient,
    nativeBridge: DiaryNativeBridge,
    downloadHandler: DownloadHandler
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    loadsImagesAutomatically = true
                    mediaPlaybackRequiresUserGesture = false
                    javaScriptCanOpenWindowsAutomatically = true
                    // With multiple windows on, pages that open a new window go to the chrome
                    // client's onCreateWindow instead of replacing this page.
                    setSupportMultipleWindows(true)
                    allowFileAccess = true
                    allowContentAccess = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    cacheMode = WebSettings.LOAD_DEFAULT
                    // Keeps the default user agent and appends an app token after it.
                    userAgentString = "$userAgentString DnevnikAndroid/1.0.1"
                }

                // Transparent background for the WebView
                setBackgroundColor(Color.TRANSPARENT)
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false

                // Runs before the page load below, so any cookie settings it applies are in place
                // for the first request.
                WebViewSessionManager.setupCookies(this)

                // Added before loadUrl because a JavaScript interface added later only becomes
                // visible to the page after the next load.
                addJavascriptInterface(nativeBridge, EnvironmentConfig.APP_BRIDGE_NAME)

                setWebChromeClient(chromeClient)
                setWebViewClient(webViewClient)
                setDownloadListener(downloadHandler)

                // The view is handed out before loading starts, so the caller holds it by the time
                // the first client callbacks fire.
                onWebViewCreated(this)
                loadUrl("https://diary-app.example/")
            }
        },
        update = {
            onWebViewCreated(it)
        },
        modifier = modifier
    )

    // Keyed on Unit, so the disposal runs once, when the screen leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            webViewProvider()?.let {
                WebViewSessionManager.flush()
            }
        }
    }
}
