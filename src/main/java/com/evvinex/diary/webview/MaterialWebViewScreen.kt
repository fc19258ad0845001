/*
 * Shows a book's material page in an embedded WebView inside Compose, with German or Russian
 * labels chosen from the language. The URL is parsed once per value; if it is not https, the
 * screen only offers to pass it to onOpenExternal. Otherwise one WebView is created and starts
 * loading, and its client writes load and error state into Compose state that drives a spinner and
 * a retry overlay. Navigations to other hosts, downloads and the manual fallback all go through
 * onOpenExternal. The WebView is stopped and destroyed when the URL changes or the screen leaves
 * composition.
 */
package com.evvinex.diary.webview

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.model.native_.NativeBook

@Composable
fun MaterialWebViewScreen(
    book: NativeBook,
    language: String,
    onOpenExternal: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val url = book.url
    val german = AppLanguage.isGerman(language)
    // A URL that fails to parse yields null, so its scheme check fails and the external-only
    // screen is shown.
    val uri = remember(url) { runCatching { Uri.parse(url) }.getOrNull() }
    // Keyed by url, so switching to another book starts again with loading on and no error.
    val isLoading = remember(url) { mutableStateOf(true) }
    val error = remember(url) { mutableStateOf<String?>(null) }
    // Only https pages are shown inside the app; anything else can only be opened externally
    if (uri?.scheme != "https") {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(Modifier.padding(24.dp)) {
                Text(
                    text = if (german) "Das Material kann nicht in der App geöffnet werden." else "Материал нельзя открыть внутри приложения.",
                    style = MaterialTheme.typography.titleMedium
                )
                // A blank URL is not passed on, so the button does nothing for it.
                Button(
                    onClick = { if (url.isNotBlank()) onOpenExternal(url) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (german) "Extern öffnen" else "Открыть во внешнем приложении")
                }
            }
        }
        return
    }
    val context = LocalContext.current
    val webView = remember(url) {
        WebView(context).apply {
            // JavaScript and, below, DOM storage are on only when EnvironmentConfig.isProdUrl
            // returns false for this URL.
            settings.javaScriptEnabled = !EnvironmentConfig.isProdUrl(url)
            settings.domStorageEnabled = !EnvironmentConfig.isProdUrl(url)
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            CookieManager.getInstance().setAcceptCookie(true)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val target = request.url
                    // Returning true consumes the navigation, so non-https links are dropped
                    // rather than opened externally.
                    if (target.scheme != "https") return true
                    // Links to other hosts are handed to the external handler
                    val sameHost = target.host.equals(uri.host, ignoreCase = true)
                    if (!sameHost) onOpenExternal(target.toString())
                    // False lets the WebView load same-host pages itself; true stops it after the
                    // external hand-off.
                    return !sameHost
                }

                // A failed main page finishes too, after onReceivedError, so its error stays until
                // the retry button clears it.
                override fun onPageFinished(view: WebView, loadedUrl: String) {
                    isLoading.value = false
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    webError: WebResourceError
                ) {
                    if (request.isForMainFrame) {
                        isLoading.value = false
                        // A missing description still stores an empty string, which is non-null
                        // and so still shows the error overlay.
                        error.value = webError.description?.toString() ?: ""
                    }
                }
            }
            // Downloads are never handled in the WebView; each one goes straight to the external
            // handler.
            setDownloadListener { downloadUrl, _, _, _, _ ->
                onOpenExternal(downloadUrl)
            }
            // Loading starts inside remember, so it runs once per URL and not on every
            // recomposition.
            loadUrl(url)
        }
    }

    // Keyed by the WebView, so a replaced instance is torn down as soon as a new URL creates
    // another.
    DisposableEffect(webView) {
        onDispose {
            webView.stopLoading()
            webView.destroy()
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered instance instead of building a new one.
        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize()
        )
        if (isLoading.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        if (error.value != null) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(if (german) "Das Material konnte nicht geöffnet werden." else "Не удалось открыть материал.")
                // Error and loading are reset before reload so the overlay gives way to the
                // spinner until the client reports again.
                Button(onClick = { error.value = null; isLoading.value = true; webView.reload() }) {
                    Text(if (german) "Erneut versuchen" else "Повторить")
                }
                Button(onClick = { onOpenExternal(url) }) {
                    Text(if (german) "Extern öffnen" else "Открыть снаружи")
                }
            }
        }
    }
}
