/*
 * Sends the diary's write actions to the backend over HttpURLConnection and reuses the WebView's
 * cookie session for them. Teacher-state edits read the whole state, change it locally and write
 * it back. Other actions post JSON or multipart bodies to their own endpoints. Each request takes
 * its cookies from the CookieManager, and requests with a body also carry the CSRF token found in
 * those cookies. Set-Cookie headers are saved back before the response is turned into a JSONObject
 * or an exception.
 */
package com.evvinex.diary.data

import android.webkit.CookieManager
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.model.native_.LessonDraft
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeUpload
import com.evvinex.diary.model.native_.PaymentDraft
import com.evvinex.diary.model.native_.StudentDraft
import com.evvinex.diary.model.native_.SubscriptionDraft
import com.evvinex.diary.model.native_.TeacherStateEditor
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cookies are read and stored under baseUrl, so sharing the session with the WebView depends on
 * baseUrl naming the same origin.
 */
class NativeDiaryMutationApi(
    private val baseUrl: String = EnvironmentConfig.PROD_BASE_URL,
    private val cookieManager: CookieManager = CookieManager.getInstance(),
) {
    /**
     * Each teacher-state action costs two round trips, a GET and then a PUT, and returns the PUT
     * response.
     */
    fun saveStudent(draft: StudentDraft): JSONObject = mutateTeacherState { TeacherStateEditor.saveStudent(it, draft) }

    fun deleteStudent(studentId: String): JSONObject = mutateTeacherState { TeacherStateEditor.deleteStudent(it, studentId) }

    fun addLesson(draft: LessonDraft): JSONObject = mutateTeacherState { TeacherStateEditor.addLesson(it, draft) }

    fun cancelEvent(eventId: String): JSONObject = mutateTeacherState { TeacherStateEditor.cancelScheduleEvent(it, eventId) }

    fun updateSubscription(draft: SubscriptionDraft): JSONObject = mutateTeacherState { TeacherStateEditor.updateSubscription(it, draft) }

    fun updatePayment(draft: PaymentDraft): JSONObject = mutateTeacherState { TeacherStateEditor.updatePayment(it, draft) }

    fun requestReschedule(eventId: String, date: String, time: String, endTime: String): JSONObject =
        json("POST", "/api/reschedule-requests", JSONObject()
            .put("eventId", eventId).put("toDate", date).put("toTime", time).put("toEndTime", endTime))

    /**
     * An empty JSONObject is passed on purpose, because json() sets Content-Type and the CSRF
     * header only when a body is given.
     */
    fun decideReschedule(requestId: String, approve: Boolean): JSONObject =
        json("POST", "/api/reschedule-requests/$requestId/${if (approve) "approve" else "reject"}", JSONObject())

    fun submitHomework(lessonId: String, text: String, files: List<NativeUpload>, onProgress: (Int) -> Unit = {}): JSONObject =
        multipart("/api/homework/submit", mapOf("lessonId" to lessonId, "text" to text), files, onProgress)

    fun deleteHomework(submissionId: String): JSONObject = json("DELETE", "/api/homework/$submissionId")

    fun deleteHomeworkFile(fileId: String): JSONObject = json("DELETE", "/api/homework-files/$fileId")

    fun saveFeedback(submissionId: String, text: String, files: List<NativeUpload>, onProgress: (Int) -> Unit = {}): JSONObject =
        multipart("/api/homework/$submissionId/feedback", mapOf("text" to text), files, onProgress)

    fun setHomeworkChecked(submissionId: String, checked: Boolean): JSONObject =
        json("POST", "/api/homework/$submissionId/checked", JSONObject().put("checked", checked))

    /**
     * The upload's field name is always replaced with "file", and an empty bookId is still sent as
     * a form field.
     */
    fun uploadBook(name: String, bookId: String = "", file: NativeUpload, onProgress: (Int) -> Unit = {}): JSONObject =
        multipart("/api/books/upload", mapOf("name" to name, "bookId" to bookId), listOf(file.copy(fieldName = "file")), onProgress)

    fun deleteBook(bookId: String): JSONObject = json("DELETE", "/api/books/$bookId")

    /**
     * Only the names of students and books are sent as context, not their other data.
     */
    fun assistantIntent(message: String, snapshot: NativeDiarySnapshot): JSONObject =
        json("POST", "/api/assistant/intent", JSONObject()
            .put("message", message)
            .put("context", JSONObject()
                .put("students", JSONArray(snapshot.students.map { it.name }))
                .put("books", JSONArray(snapshot.books.map { it.name }))))

    // Reads the whole teacher state, applies the change locally and writes it back.
    private fun mutateTeacherState(transform: (JSONObject) -> JSONObject): JSONObject {
        val current = json("GET", "/api/state")
        // The GET result may wrap the state under "state" or be the state itself, but the PUT
        // always wraps it under "state".
        val state = current.optJSONObject("state") ?: current
        return json("PUT", "/api/state", JSONObject().put("state", transform(state)))
    }

    private fun json(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = open(path, method)
        try {
            // Cookies are read once, so the Cookie header and the CSRF token come from the same
            // snapshot.
            val cookies = cookies(); applySession(connection, cookies)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                csrf(cookies)?.let { connection.setRequestProperty(EnvironmentConfig.CSRF_HEADER, it) }
                // The body is written after every header is set, because opening the output stream
                // commits the headers.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // The response is read before the finally block disconnects.
            return readResponse(connection)
        } finally { connection.disconnect() }
    }

    private fun multipart(path: String, fields: Map<String, String>, files: List<NativeUpload>, onProgress: (Int) -> Unit): JSONObject {
        // A random UUID makes it unlikely that the boundary appears inside the file bytes.
        val boundary = "Diary-" + UUID.randomUUID()
        val cookies = cookies(); val csrfToken = csrf(cookies).orEmpty()
        // The CSRF token is always added as a form field, even when it is empty, but the header is
        // added only when the token is not blank.
        val bytes = buildMultipart(boundary, fields + (EnvironmentConfig.CSRF_FIELD to csrfToken), files)
        // Uploads get a 60 second read timeout instead of the default 20 seconds.
        val connection = open(path, "POST", readTimeout = 60_000)
        try {
            applySession(connection, cookies)
            connection.doOutput = true
            // Fixed-length streaming stops the connection from buffering the whole body, so the
            // progress values follow the real sending. The length must equal bytes.size exactly.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (csrfToken.isNotBlank()) connection.setRequestProperty(EnvironmentConfig.CSRF_HEADER, csrfToken)
            connection.outputStream.use { output ->
                var offset = 0
                while (offset < bytes.size) {
                    // The body is written in chunks of at most 64 KiB. For a 150 KiB body this
                    // gives chunks of 64, 64 and 22 KiB and reports progress of 42, 85 and 100.
                    val count = minOf(64 * 1024, bytes.size - offset)
                    output.write(bytes, offset, count)
                    offset += count
                    // The multiplication is done in Long because offset * 100 would overflow an
                    // Int for bodies above about 21 MB.
                    onProgress(((offset * 100L) / bytes.size.coerceAtLeast(1)).toInt())
                }
            }
            return readResponse(connection)
        } finally { connection.disconnect() }
    }

    private fun buildMultipart(boundary: String, fields: Map<String, String>, files: List<NativeUpload>): ByteArray {
        // DataOutputStream.writeBytes keeps only the low byte of each char, so it is used only for
        // fixed ASCII text. Values and file names are written as UTF-8 bytes.
        val output = ByteArrayOutputStream(); val writer = DataOutputStream(output)
        fields.forEach { (name, value) ->
            writer.writeBytes("--$boundary\r\n")
            writer.writeBytes("Content-Disposition: form-data; name=\"${safeHeader(name)}\"\r\n\r\n")
            writer.write(value.toByteArray(Charsets.UTF_8)); writer.writeBytes("\r\n")
        }
        files.forEach { file ->
            writer.writeBytes("--$boundary\r\n")
            writer.write("Content-Disposition: form-data; name=\"${safeHeader(file.fieldName)}\"; filename=\"${safeHeader(file.fileName)}\"\r\n".toByteArray(Charsets.UTF_8))
            // A blank MIME type falls back to application/octet-stream.
            writer.writeBytes("Content-Type: ${file.mimeType.ifBlank { "application/octet-stream" }}\r\n\r\n")
            writer.write(file.bytes); writer.writeBytes("\r\n")
        }
        // The closing boundary ends in "--" and marks the end of the body.
        writer.writeBytes("--$boundary--\r\n")
        return output.toByteArray()
    }

    private fun open(path: String, method: String, readTimeout: Int = 20_000) =
        (URL(baseUrl.trimEnd('/') + "/" + path.trimStart('/')).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            this.readTimeout = readTimeout
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }

    private fun applySession(connection: HttpURLConnection, cookies: String?) {
        if (!cookies.isNullOrBlank()) connection.setRequestProperty("Cookie", cookies)
    }

    private fun cookies() = cookieManager.getCookie(baseUrl)

    // Extracts the CSRF token value from the session cookies, if present.
    private fun csrf(cookies: String?): String? = cookies
        ?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("${EnvironmentConfig.CSRF_COOKIE}=") }
        ?.substringAfter('=')
        ?.takeIf { it.isNotBlank() }

    private fun readResponse(connection: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request. Cookies are saved right after it, so cookies set
        // on error responses are kept too.
        val code = connection.responseCode
        persistCookies(connection)
        // errorStream can be null, and in that case body becomes an empty string.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A 401 throws the session exception and ignores whatever body was read.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw DiarySessionExpiredException()
        if (code !in 200..299) {
            // The message comes from "error", then from "message". A body that is not JSON leads
            // to text such as "Server returned HTTP 500".
            val serverMessage = runCatching { JSONObject(body).optString("error").ifBlank { JSONObject(body).optString("message") } }.getOrDefault("")
            throw DiaryApiException(serverMessage.ifBlank { "Server returned HTTP $code" }, code)
        }
        // An empty 2xx body returns an object holding true under the empty key. A 2xx body that is
        // not JSON throws an IOException.
        return if (body.isBlank()) JSONObject().put("", true) else runCatching { JSONObject(body) }.getOrElse { throw IOException("Invalid server response") }
    }

    private fun persistCookies(connection: HttpURLConnection) {
        connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values.flatten().forEach { cookieManager.setCookie(baseUrl, it) }
        // flush writes the updated cookies to persistent storage.
        cookieManager.flush()
    }

    /**
     * CR, LF and quote characters become underscores so a value cannot end the quoted header value
     * or the line. For example, my"file.pdf becomes my_file.pdf.
     */
    private fun safeHeader(value: String) = value.replace("\r", "_").replace("\n", "_").replace("\"", "_")
}
