/*
 * Sends JSON requests to the diary server over HttpURLConnection and keeps its cookies in the
 * android.webkit CookieManager. Each call attaches the stored cookies for the base URL, and a
 * request with a body also copies the CSRF cookie value into the CSRF header. After the response
 * arrives, its Set-Cookie headers go back into the store before the body is read. A 401 becomes
 * DiarySessionExpiredException, any other non-2xx code becomes DiaryApiException, and a 2xx body
 * is parsed as a JSON object.
 */
package com.evvinex.diary.data

import android.webkit.CookieManager
import com.evvinex.diary.config.EnvironmentConfig
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

class DiaryApiClient(private val baseUrl: String = EnvironmentConfig.PROD_BASE_URL) {

    fun get(path: String): JSONObject = request(path = path, method = "GET", jsonBody = null)

    fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        request(path = path, method = "POST", jsonBody = body)

    private fun request(path: String, method: String, jsonBody: JSONObject?): JSONObject {
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val connection = URL(url).openConnection() as HttpURLConnection

        // The connection is released on every path, including failures while sending the body.
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 12_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                // getCookie returns null when nothing is stored, which leaves the Cookie header
                // unset and also skips the CSRF header below.
                val cookie = CookieManager.getInstance().getCookie(baseUrl)
                cookie?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    csrfToken(cookie)?.let {
                        setRequestProperty(EnvironmentConfig.CSRF_HEADER, it)
                    }
                    // Writing the body opens the connection, so every request property must be set
                    // before this line.
                    outputStream.use { it.write(jsonBody.toString().toByteArray(Charsets.UTF_8)) }
                }
            }

            val code = connection.responseCode
            // Cookies are stored before the status is checked, so cookies sent with error
            // responses, 401 included, are kept as well.
            persistResponseCookies(connection)
            val text = readBody(connection)
            when (code) {
                // 401 is matched first because it would otherwise fall into the general non-2xx
                // branch.
                HttpURLConnection.HTTP_UNAUTHORIZED -> throw DiarySessionExpiredException()
                !in 200..299 -> {
                    // An error body that is not JSON, or has neither field, gives an empty
                    // message, which falls back to the generic HTTP code text.
                    val message = runCatching {
                        JSONObject(text).optString("error").ifBlank {
                            JSONObject(text).optString("message")
                        }
                    }.getOrDefault("")
                    throw DiaryApiException(
                        message = message.ifBlank { "Server returned HTTP $code" },
                        statusCode = code,
                    )
                }
                else -> return runCatching { JSONObject(text) }.getOrElse {
                    // An empty 2xx body, or one that is not a JSON object, such as an array, is
                    // reported with the actual status code.
                    throw DiaryApiException("Invalid server response", code)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For "a=1; csrf_token=xyz" this returns "xyz". The first matching pair wins, and a blank
     * value gives null.
     */
    private fun csrfToken(cookieHeader: String?): String? {
        if (cookieHeader == null) return null
        return cookieHeader.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("${EnvironmentConfig.CSRF_COOKIE}=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotBlank() }
    }

    private fun persistResponseCookies(connection: HttpURLConnection) {
        // The status line's null key never matches the case-insensitive name test.
        val cookies = connection.headerFields
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatMap { values -> values.orEmpty().asSequence() }
        for (cookie in cookies) {
            CookieManager.getInstance().setCookie(baseUrl, cookie)
        }
        // flush writes the new cookies to persistent storage.
        CookieManager.getInstance().flush()
    }

    private fun readBody(connection: HttpURLConnection): String {
        // responseCode is cached after the first read, so nothing is re-requested here, and a null
        // errorStream yields an empty body.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        } ?: return ""
        return stream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
    }
}
