package com.evvinex.diary.downloads

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.webview.ExternalIntentLauncher

/**
 * Files the page offers for download go to the system DownloadManager, which saves them to the
 * public Downloads folder and shows its own progress notification.
 */
class DownloadHandler(private val context: Context) : DownloadListener {

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        if (url.isNullOrBlank()) {
            return
        }
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // Request accepts only http and https, so blob: and data: URLs throw and take the
            // fallback below.
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                // DownloadManager downloads outside the WebView, so the page's session cookie and
                // user agent are passed on for files behind the login.
                CookieManager.getInstance().getCookie(url)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { addRequestHeader("Cookie", it) }
                userAgent?.takeIf { it.isNotBlank() }?.let { addRequestHeader("User-Agent", it) }
                mimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(it) }
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(context, tr("Загрузка началась", "Download gestartet"), Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            // Without DownloadManager the URL is handed to another app, such as the browser.
            ExternalIntentLauncher(context) { AppLanguage.stored(context) }.open(url)
        }
    }

    private fun tr(russian: String, german: String): String =
        if (AppLanguage.isGerman(AppLanguage.stored(context))) german else russian
}
