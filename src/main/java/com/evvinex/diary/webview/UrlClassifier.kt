/*
 * Decides from plain strings whether a URL is on the production host, on a listed outside host or
 * one of its subdomains, or names a document file by its extension.
 */
package com.evvinex.diary.webview

object UrlClassifier {
    private val externalHosts = setOf(
        "miro.com",
        "telemost.yandex.ru",
        "disk.yandex.ru",
        "yadi.sk",
        "yandex.ru",
        "ya.ru"
    )

    private val documentExtensions = setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "txt", "zip", "rar", "7z"
    )

    fun shouldStayInWebView(scheme: String?, host: String?, prodHost: String): Boolean {
        return (scheme.equals("https", true) || scheme.equals("http", true)) &&
            host.equals(prodHost, true)
    }

    /**
     * Matches a listed host or any subdomain of it, ignoring case; a null host becomes empty and
     * matches nothing.
     */
    fun isKnownExternalHost(host: String?): Boolean {
        val normalized = host.orEmpty().lowercase()
        return externalHosts.any { known ->
            normalized == known || normalized.endsWith(".$known")
        }
    }

    /**
     * A segment with no dot yields an empty extension, which is not in the set, so the result is
     * false; "report.PDF" gives "pdf" and true.
     */
    fun isDocumentPath(lastPathSegment: String?): Boolean {
        val extension = lastPathSegment
            ?.substringAfterLast('.', "")
            ?.lowercase()
            .orEmpty()
        return extension in documentExtensions
    }
}
