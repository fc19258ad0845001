package com.evvinex.diary.config

import android.net.Uri

object EnvironmentConfig {
    const val APP_BRIDGE_NAME = "DiaryNative"

    const val PROD_BASE_URL: String = ""
    val prodUri: Uri = Uri.parse(PROD_BASE_URL)
    val prodHost: String = prodUri.host ?: ""

    fun isProdUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return parsed.scheme.equals("https", ignoreCase = true) &&
            parsed.host.equals(prodHost, ignoreCase = true)
    }
}
