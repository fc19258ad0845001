package com.evvinex.diary.config

import android.net.Uri

object EnvironmentConfig {
    const val APP_BRIDGE_NAME = "DiaryNative"

    // Runs and tests point the app at another server with -Ddiary.baseUrl=http://127.0.0.1:PORT/.
    val PROD_BASE_URL: String = System.getProperty("diary.baseUrl")?.takeIf { it.isNotBlank() } ?: "https://diary.example/"
    val prodUri: Uri = Uri.parse(PROD_BASE_URL)
    val prodHost: String = prodUri.host ?: ""

    // The server sets the CSRF cookie; requests with a body send its value back in the header (and
    // in the form field of multipart bodies).
    const val CSRF_COOKIE = "csrf_token"
    const val CSRF_HEADER = "X-CSRF-Token"
    const val CSRF_FIELD = "csrf_token"

    fun isProdUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return parsed.scheme.equals("https", ignoreCase = true) &&
            parsed.host.equals(prodHost, ignoreCase = true)
    }
}
