/*
 * Turns an Android Uri into its scheme, host or last path segment and asks UrlClassifier about it,
 * adding the configured production host for the stay-in-WebView check.
 */
package com.evvinex.diary.webview

import android.net.Uri
import com.evvinex.diary.config.EnvironmentConfig

object ExternalUrlPolicy {
    fun shouldStayInWebView(uri: Uri): Boolean {
        return UrlClassifier.shouldStayInWebView(
            scheme = uri.scheme,
            host = uri.host,
            prodHost = EnvironmentConfig.prodHost
        )
    }

    fun isKnownExternalLink(uri: Uri): Boolean {
        return UrlClassifier.isKnownExternalHost(uri.host)
    }

    fun isDocumentUrl(uri: Uri): Boolean {
        return UrlClassifier.isDocumentPath(uri.lastPathSegment)
    }
}
