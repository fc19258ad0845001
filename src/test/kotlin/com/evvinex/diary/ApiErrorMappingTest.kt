/*
 * Runs both HTTP clients against an in-process JDK HttpServer and checks the exception type,
 * message and status they raise for each kind of answer, and the headers they send. The handler
 * records every request into seen and replies with whatever status and body answer() last set, so
 * each test sets the answer first and then makes its calls. The session and CSRF cookies go into
 * the WebView CookieManager before any call, and the header test expects both clients to send them
 * from there.
 */
package com.evvinex.diary

import android.webkit.CookieManager
import com.evvinex.diary.data.DiaryApiClient
import com.evvinex.diary.data.DiaryApiException
import com.evvinex.diary.data.DiarySessionExpiredException
import com.evvinex.diary.data.NativeDiaryMutationApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How both HTTP clients turn server answers into errors, and send the CSRF token. */
@RunWith(RobolectricTestRunner::class)
class ApiErrorMappingTest {
    /**
     * One recorded request; csrf and cookie are null when that header was absent.
     */
    private class Seen(val method: String, val csrf: String?, val cookie: String?)

    /**
     * Port 0 lets the system pick a free port, which is read back into base after start; a backlog
     * of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val seen = CopyOnWriteArrayList<Seen>()
    /**
     * These are set on the test thread and read on the server's handler thread, hence volatile.
     */
    @Volatile private var status = 200
    @Volatile private var body = "{}"
    private lateinit var base: String

    @Before fun setUp() {
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            seen += Seen(exchange.requestMethod, exchange.requestHeaders.getFirst("X-CSRF-Token"), exchange.requestHeaders.getFirst("Cookie"))
            val bytes = body.toByteArray()
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked one, so an
            // empty body needs -1.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}/"
        CookieManager.getInstance().setCookie(base, "sid=s1")
        CookieManager.getInstance().setCookie(base, "csrf_token=abc")
    }

    @After fun tearDown() = server.stop(0)

    private fun answer(code: Int, json: String) { status = code; body = json }

    /** One call with a body through each client. */
    private val calls: List<Pair<String, () -> Unit>> get() = listOf(
        "DiaryApiClient" to { DiaryApiClient(base).post("/api/reschedule-requests/r1/approve") },
        "NativeDiaryMutationApi" to { NativeDiaryMutationApi(base).setHomeworkChecked("h1", true) },
    )

    @Test fun unauthorizedMeansTheSessionExpired() {
        answer(401, """{"error": "Не авторизован"}""")
        calls.forEach { (name, call) -> assertThrows(name, DiarySessionExpiredException::class.java) { call() } }
    }

    @Test fun otherErrorsCarryTheServersTextAndStatus() {
        for ((name, call) in calls) {
            answer(403, """{"error": "Нет доступа", "message": "ignored"}""")
            val denied = assertThrows(name, DiaryApiException::class.java) { call() }
            assertEquals(name, "Нет доступа" to 403, denied.message to denied.statusCode)

            // An empty "error" is expected to fall back to "message", while at 403 a non-empty
            // "error" wins over it.
            answer(409, """{"error": "", "message": "Конфликт"}""")
            val conflict = assertThrows(name, DiaryApiException::class.java) { call() }
            assertEquals(name, "Конфликт" to 409, conflict.message to conflict.statusCode)

            // A body that is not JSON is expected to give a generic text that still carries the
            // status.
            answer(500, "<html>oops</html>")
            val broken = assertThrows(name, DiaryApiException::class.java) { call() }
            assertEquals(name, "Server returned HTTP 500" to 500, broken.message to broken.statusCode)
        }
    }

    @Test fun aBodyCarriesTheCsrfCookieInTheHeader() {
        answer(200, """{"ok": true}""")
        calls.forEach { it.second() }
        DiaryApiClient(base).get("/api/session")
        // The expected order relies on seen being filled before each reply is sent and on the
        // calls running one after another.
        assertEquals(listOf("POST", "POST", "GET"), seen.map { it.method })
        assertEquals(listOf("abc", "abc"), seen.take(2).map { it.csrf })
        assertNull(seen[2].csrf)
        seen.forEach { assertEquals("sid=s1; csrf_token=abc", it.cookie) }
    }
}
