// Stand-in: the replacement for the diary server. It serves the calls the app makes
// (the shared DIARY-API.md) from in-memory data (seeded from /diary-seed.json on the class path)
// for runs and tests. Every answer is computed from the request and that data; writes change
// later reads. Only the JDK (plain sockets) and org.json are used.
package diaryserver

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class DiaryServer(private val requestedPort: Int = 0) {

    /** Thrown by any handler to answer `{"error": message}` with the given status. */
    private class HttpError(val code: Int, message: String) : RuntimeException(message)

    /** A computed answer, sent after the data lock is released. */
    private class Reply(
        val code: Int,
        val body: ByteArray = ByteArray(0),
        val contentType: String? = null,
        val headers: List<Pair<String, String>> = emptyList(),
    )

    private class Session(val accountId: String, val csrf: String)
    private class StoredFile(val mimeType: String, val bytes: ByteArray)
    private class Part(val name: String, val fileName: String?, val contentType: String, val data: ByteArray) {
        val text: String get() = String(data, Charsets.UTF_8)
    }

    /** One request: what the handlers read. Header names are lower-cased. */
    private class Call(method: String, target: URI, val headers: Map<String, List<String>>, val body: ByteArray) {
        val method: String = method.uppercase()
        val path: String = target.path ?: "/"
        val segments: List<String> = path.trim('/').split('/').filter { it.isNotEmpty() }
        val query: Map<String, String> = (target.rawQuery ?: "").split('&')
            .filter { it.isNotEmpty() }
            .associate { pair ->
                URLDecoder.decode(pair.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }
        val cookies: Map<String, String> = headers["cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .filter { it.contains('=') }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

        fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()

        fun json(): JSONObject = try {
            val text = String(body, Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: Exception) {
            throw HttpError(400, "Некорректный JSON")
        }
    }

    private val lock = Any()
    private val random = SecureRandom()
    private var server: ServerSocket? = null
    private var executor: ExecutorService? = null
    private var boundPort: Int = requestedPort

    // Data, all guarded by [lock].
    private var accounts = JSONArray()
    private var state = JSONObject()
    private var submissions = JSONArray()
    private var update = JSONObject()
    private val files = HashMap<String, StoredFile>() // key: decoded path without leading "/"
    private val sessions = HashMap<String, Session>()
    private val vkStarts = HashMap<String, String>() // state -> clientNonce
    private val tickets = HashMap<String, String>() // ticket -> account id
    private var shaOverride: String? = null

    val port: Int get() = boundPort
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        reset()
    }

    // ---------------------------------------------------------------- lifecycle

    fun start(): DiaryServer {
        synchronized(this) {
            if (server != null) return this
            val listener = ServerSocket()
            listener.reuseAddress = true
            listener.bind(InetSocketAddress("127.0.0.1", boundPort))
            boundPort = listener.localPort // kept, so a restart rebinds the same port
            val pool = Executors.newCachedThreadPool()
            pool.execute {
                while (!listener.isClosed) {
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    // A connection that slips in while stopping is closed, not left hanging.
                    runCatching { pool.execute { runCatching { handle(client) } } }.onFailure { client.close() }
                }
            }
            server = listener
            executor = pool
        }
        return this
    }

    fun stop() {
        synchronized(this) {
            server?.close()
            executor?.shutdownNow()
            server = null
            executor = null
        }
    }

    fun reset() {
        synchronized(lock) {
            val seed = loadSeed()
            accounts = seed.optJSONArray("accounts") ?: JSONArray()
            state = seed.optJSONObject("state") ?: JSONObject()
            submissions = seed.optJSONArray("submissions") ?: JSONArray()
            update = seed.optJSONObject("update") ?: JSONObject()
            files.clear(); sessions.clear(); vkStarts.clear(); tickets.clear()
            shaOverride = null
            // Generated file contents: books, homework files, the update apk.
            objects(state.optJSONArray("books")).forEach { book ->
                val bytes = "%PDF-1.4\n% Stand-in book: ${book.optString("name")}\n%%EOF\n".toByteArray()
                files[fileKey(book.optString("link"))] =
                    StoredFile(book.optString("mimeType").ifBlank { "application/pdf" }, bytes)
                book.put("size", bytes.size)
            }
            objects(submissions).forEach { sub ->
                fileLists(sub).flatMap(::objects).forEach { file ->
                    val bytes = "Stand-in homework file ${file.optString("name")}\n".toByteArray()
                    files[fileKey(file.optString("url"))] =
                        StoredFile(file.optString("mimeType").ifBlank { "text/plain" }, bytes)
                    file.put("size", bytes.size)
                }
            }
            val apk = "Stand-in apk of the diary app, version ${update.optString("versionName")}\n".toByteArray()
            files[apkKey()] = StoredFile("application/vnd.android.package-archive", apk)
        }
    }

    fun forgetSessions() = synchronized(lock) { sessions.clear() }

    fun state(): JSONObject = synchronized(lock) { copy(state) }

    fun submissions(): JSONArray = synchronized(lock) { JSONArray(submissions.toString()) }

    fun setUpdateSha256(value: String?) = synchronized(lock) { shaOverride = value }

    // ---------------------------------------------------------------- seed

    private fun loadSeed(): JSONObject {
        val text = DiaryServer::class.java.getResourceAsStream("/diary-seed.json")
            ?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: error("diary-seed.json is not on the class path")
        return resolve(JSONObject(text)) as JSONObject
    }

    /** Replaces "@+N"/"@-N" (date), "@month" (yyyy-MM) and "@ms-N" (epoch millis) in keys and values. */
    private fun resolve(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { out ->
            value.keys().forEach { key -> out.put(resolve(key).toString(), resolve(value.get(key))) }
        }
        is JSONArray -> JSONArray().also { out -> for (i in 0 until value.length()) out.put(resolve(value.get(i))) }
        is String -> {
            val day = Regex("^@([+-]\\d+)$").find(value)
            val ms = Regex("^@ms([+-]\\d+)$").find(value)
            when {
                value == "@month" -> YearMonth.now().toString()
                day != null -> LocalDate.now().plusDays(day.groupValues[1].toLong()).toString()
                ms != null -> System.currentTimeMillis() + ms.groupValues[1].toLong() * 86_400_000L
                else -> value
            }
        }
        else -> value
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /**
     * A small HTTP/1.1 exchange over a socket, one request per connection. The JDK's own HTTP server
     * would send "Set-cookie", and clients that look up "Set-Cookie" by its exact name miss it.
     */
    private fun handle(client: Socket) = client.use { socket ->
        socket.soTimeout = 30_000 // a client that stops sending does not hold a thread for ever
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = input.readHeaderLine() ?: return@use
        val headers = mutableMapOf<String, MutableList<String>>()
        while (true) {
            val line = input.readHeaderLine() ?: return@use
            if (line.isEmpty()) break
            headers.getOrPut(line.substringBefore(':').trim().lowercase()) { mutableListOf() }
                .add(line.substringAfter(':', "").trim())
        }
        val body = input.readNBytes(headers["content-length"]?.firstOrNull()?.toIntOrNull() ?: 0)
        val reply = try {
            val parts = requestLine.split(' ')
            val call = Call(parts[0], URI(parts.getOrElse(1) { "/" }), headers, body)
            synchronized(lock) { route(call) }
        } catch (e: HttpError) {
            jsonReply(e.code, JSONObject().put("error", e.message ?: "error"))
        } catch (e: Exception) {
            jsonReply(500, JSONObject().put("error", "Внутренняя ошибка: ${e.message}"))
        }
        val head = StringBuilder("HTTP/1.1 ${reply.code} ${reason(reply.code)}\r\n")
        reply.contentType?.let { head.append("Content-Type: $it\r\n") }
        reply.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        head.append("Content-Length: ${reply.body.size}\r\nConnection: close\r\n\r\n")
        val output = socket.getOutputStream()
        output.write(head.toString().toByteArray(Charsets.UTF_8))
        output.write(reply.body)
        output.flush()
    }

    private fun InputStream.readHeaderLine(): String? {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val byte = read()
            if (byte < 0) return if (line.size() == 0) null else line.toString(Charsets.UTF_8)
            if (byte == '\n'.code) return line.toString(Charsets.UTF_8).trimEnd('\r')
            line.write(byte)
        }
    }

    private fun reason(code: Int) = when (code) {
        200 -> "OK"
        302 -> "Found"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        else -> "Error"
    }

    private fun jsonReply(code: Int, body: JSONObject, headers: List<Pair<String, String>> = emptyList()) =
        Reply(code, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

    private fun ok(body: JSONObject = JSONObject()) = jsonReply(200, body.put("ok", true))

    private fun Call.allow(vararg methods: String) {
        if (method !in methods) throw HttpError(405, "Метод не поддерживается")
    }

    private fun route(call: Call): Reply {
        val s = call.segments
        if (s.firstOrNull() == "files") return serveFile(call)
        if (s.firstOrNull() != "api") throw HttpError(404, "not found")
        return when {
            s.size == 2 && s[1] == "session" -> { call.allow("GET"); sessionInfo(call) }
            s.size == 2 && s[1] == "login" -> { call.allow("POST"); login(call) }
            s.size >= 2 && s[1] == "vk" -> vkRoutes(call)
            s.size == 2 && s[1] == "state" -> teacherState(call)
            s.size == 2 && s[1] == "student-state" -> { call.allow("GET"); studentState(call) }
            s.size == 2 && s[1] == "parent-state" -> { call.allow("GET"); parentState(call) }
            s.size >= 2 && s[1] == "reschedule-requests" -> rescheduleRoutes(call)
            s.size >= 2 && (s[1] == "homework" || s[1] == "homework-files") -> homeworkRoutes(call)
            s.size >= 2 && s[1] == "books" -> bookRoutes(call)
            s == listOf("api", "assistant", "intent") -> { call.allow("POST"); assistant(call) }
            s == listOf("api", "android", "update") -> { call.allow("GET"); updateInfo(call) }
            else -> throw HttpError(404, "not found")
        }
    }

    // ---------------------------------------------------------------- sessions and roles

    private fun account(id: String): JSONObject? = objects(accounts).firstOrNull { it.optString("id") == id }

    private fun userJson(account: JSONObject): JSONObject {
        val role = account.optString("role")
        return JSONObject()
            .put("id", account.optString("id"))
            .put("email", account.optString("email"))
            .put("fullName", account.optString("fullName"))
            .put("role", role)
            .put("is_admin", role == "teacher" || role == "admin")
            .put("email_verified", true)
            .also { user -> account.optString("vkDisplayName").takeIf { it.isNotBlank() }?.let { user.put("vkDisplayName", it) } }
    }

    /** Opens a session for the account and answers with the user and both cookies. */
    private fun signIn(account: JSONObject): Reply {
        val sessionId = token()
        val csrf = token()
        sessions[sessionId] = Session(account.optString("id"), csrf)
        return jsonReply(
            200,
            JSONObject().put("ok", true).put("user", userJson(account)),
            listOf(
                "Set-Cookie" to "$SESSION_COOKIE=$sessionId; Path=/; HttpOnly",
                "Set-Cookie" to "$CSRF_COOKIE=$csrf; Path=/",
            ),
        )
    }

    private fun sessionOf(call: Call): Session? = call.cookies[SESSION_COOKIE]?.let { sessions[it] }

    /** The signed-in account; 401 without a session, 403 on a CSRF header that does not match. */
    private fun signedIn(call: Call): Pair<Session, JSONObject> {
        val session = sessionOf(call) ?: throw HttpError(401, "Сессия истекла. Войдите снова.")
        val account = account(session.accountId) ?: throw HttpError(401, "Сессия истекла. Войдите снова.")
        val header = call.header(CSRF_HEADER)
        if (header != null && header != session.csrf) throw HttpError(403, "Неверный CSRF-токен")
        return session to account
    }

    /** The session and account of signedIn, when the account has one of these roles (admin counts as teacher). */
    private fun requireRole(call: Call, vararg roles: String): Pair<Session, JSONObject> {
        val signed = signedIn(call)
        val role = signed.second.optString("role")
        val allowed = role in roles || (role == "admin" && "teacher" in roles)
        if (!allowed) throw HttpError(403, "Нет доступа")
        return signed
    }

    /** Multipart parts of the request, with the csrf_token field checked against the session. */
    private fun multipart(call: Call, session: Session): List<Part> {
        val parts = parseMultipart(call.header("Content-Type").orEmpty(), call.body)
        val token = parts.field(CSRF_FIELD)
        if (token != null && token != session.csrf) throw HttpError(403, "Неверный CSRF-токен")
        return parts
    }

    /** A plain (non-file) field of a multipart body. */
    private fun List<Part>.field(name: String): String? = firstOrNull { it.name == name && it.fileName == null }?.text

    // ---------------------------------------------------------------- sign-in routes

    private fun sessionInfo(call: Call): Reply {
        val account = sessionOf(call)?.let { account(it.accountId) }
        val body = JSONObject().put("authenticated", account != null)
        if (account != null) body.put("user", userJson(account))
        return jsonReply(200, body)
    }

    private fun login(call: Call): Reply {
        val body = call.json()
        val email = body.optString("email").trim()
        val account = objects(accounts).firstOrNull { it.optString("email").equals(email, ignoreCase = true) }
        if (account == null || email.isEmpty() || account.optString("password") != body.optString("password")) {
            throw HttpError(401, "Неверный логин или пароль")
        }
        val secret = account.optString("totpSecret")
        if (secret.isNotBlank()) {
            val code = body.optString("totp").filter { it.isDigit() }
            val now = System.currentTimeMillis()
            val error = when {
                code.isEmpty() -> "Введите код из приложения"
                (-1..1).none { step -> totp(secret, now + step * 30_000L) == code } -> "Неверный код"
                else -> null
            }
            if (error != null) {
                return jsonReply(401, JSONObject().put("error", error).put("totpRequired", true))
            }
        }
        return signIn(account)
    }

    private fun vkRoutes(call: Call): Reply {
        val s = call.segments
        return when (s.getOrNull(2)) {
            "native-start" -> {
                call.allow("POST")
                val nonce = call.json().optString("clientNonce").trim()
                if (nonce.isEmpty()) throw HttpError(400, "Не передан clientNonce")
                val vkState = token()
                vkStarts[vkState] = nonce
                jsonReply(200, JSONObject().put("state", vkState).put("codeChallenge", token()))
            }
            "native-session" -> {
                call.allow("POST")
                val body = call.json()
                val accessToken = body.optString("accessToken").trim()
                if (accessToken.isNotEmpty()) {
                    val account = objects(accounts).firstOrNull { it.optString("vkAccessToken") == accessToken }
                        ?: throw HttpError(401, "Этот профиль VK не привязан к кабинету")
                    return signIn(account)
                }
                val vkState = body.optString("state")
                val nonce = body.optString("clientNonce")
                if (vkState.isEmpty() || vkStarts[vkState] != nonce) throw HttpError(400, "Срок входа через VK истёк")
                vkStarts.remove(vkState) // single use
                if (body.optString("code") != "code-$vkState") throw HttpError(401, "Неверный код VK")
                val account = linkedAccount("vk") ?: throw HttpError(401, "Этот профиль VK не привязан к кабинету")
                signIn(account)
            }
            "login" -> {
                call.allow("GET")
                val provider = call.query["provider"].orEmpty().lowercase().ifBlank { "vk" }
                val account = linkedAccount(provider)
                val location = if (account == null) {
                    "$APP_REDIRECT?error=disabled"
                } else {
                    val ticket = token()
                    tickets[ticket] = account.optString("id")
                    "$APP_REDIRECT?ticket=$ticket"
                }
                Reply(302, headers = listOf("Location" to location))
            }
            "app-session" -> {
                call.allow("POST")
                val ticket = call.json().optString("ticket")
                val account = tickets.remove(ticket)?.let { account(it) }
                    ?: throw HttpError(400, "Ссылка для входа устарела или уже использована")
                signIn(account)
            }
            else -> throw HttpError(404, "not found")
        }
    }

    private fun linkedAccount(provider: String): JSONObject? =
        objects(accounts).firstOrNull { it.optBoolean(provider, false) }

    // ---------------------------------------------------------------- reading

    private fun teacherState(call: Call): Reply {
        call.allow("GET", "PUT")
        requireRole(call, "teacher")
        if (call.method == "GET") return jsonReply(200, JSONObject().put("state", copy(state)))
        val next = call.json().optJSONObject("state") ?: throw HttpError(400, "Нет поля state")
        state = copy(next)
        return ok(JSONObject().put("state", copy(state)))
    }

    private fun student(id: String): JSONObject =
        objects(state.optJSONArray("students")).firstOrNull { it.optString("id") == id }
            ?: throw HttpError(404, "Ученик не найден")

    /** The part of STATE one student (or their parent) sees. */
    private fun studentView(studentId: String): JSONObject {
        val student = copy(student(studentId))
        val access = strings(student.optJSONArray("bookAccessIds")).toSet()
        return JSONObject()
            .put("student", student)
            .put("students", JSONArray().put(copy(student)))
            .put("lessons", filtered(state.optJSONArray("lessons")) { it.optString("studentId") == studentId })
            .put("scheduleEvents", filtered(state.optJSONArray("scheduleEvents")) {
                studentId in strings(it.optJSONArray("studentIds"))
            })
            .put("rescheduleRequests", filtered(state.optJSONArray("rescheduleRequests")) { request ->
                // Requests without a studentId belong to the student of their event.
                request.optString("studentId").ifBlank { eventOwner(request.optString("eventId")) } == studentId
            })
            .put("books", filtered(state.optJSONArray("books")) { it.optString("id") in access })
            .put("scheduleTimeZone", state.optString("scheduleTimeZone", "Europe/Moscow"))
            .put("telemostLink", student.optString("telemostLink").ifBlank { state.optString("telemostLink") })
            .put("miroBoard", state.optJSONObject("miroBoard")?.let(::copy) ?: JSONObject())
            .put("message", state.optString("message"))
    }

    private fun eventOwner(eventId: String): String =
        objects(state.optJSONArray("scheduleEvents")).firstOrNull { it.optString("id") == eventId }
            ?.let { strings(it.optJSONArray("studentIds")).firstOrNull() }.orEmpty()

    private fun submissionsOf(studentId: String) =
        filtered(submissions) { it.optString("studentId") == studentId }

    private fun studentState(call: Call): Reply {
        val (_, account) = requireRole(call, "student")
        return jsonReply(200, studentView(account.optString("studentId")))
    }

    private fun parentState(call: Call): Reply {
        val (_, account) = requireRole(call, "parent")
        val childId = account.optString("childId")
        val view = studentView(childId).put("homework", JSONObject().put("submissions", submissionsOf(childId)))
        return jsonReply(200, view)
    }

    // ---------------------------------------------------------------- reschedule requests

    private fun rescheduleRoutes(call: Call): Reply {
        call.allow("POST")
        val s = call.segments
        if (s.size == 2) {
            val (_, account) = requireRole(call, "student")
            val studentId = account.optString("studentId")
            val body = call.json()
            val event = objects(state.optJSONArray("scheduleEvents")).firstOrNull {
                it.optString("id") == body.optString("eventId") && studentId in strings(it.optJSONArray("studentIds"))
            } ?: throw HttpError(404, "Занятие не найдено")
            if (body.optString("toDate").isBlank() || body.optString("toTime").isBlank()) {
                throw HttpError(400, "Укажите новую дату и время")
            }
            val request = JSONObject()
                .put("id", "req-" + token().take(12))
                .put("eventId", event.optString("id"))
                .put("studentId", studentId)
                .put("studentName", student(studentId).optString("name"))
                .put("fromDate", event.optString("date"))
                .put("fromTime", event.optString("time"))
                .put("toDate", body.optString("toDate"))
                .put("toTime", body.optString("toTime"))
                .put("toEndTime", body.optString("toEndTime"))
                .put("title", event.optString("title"))
                .put("status", "pending")
                .put("note", "")
            array(state, "rescheduleRequests").put(request)
            return ok(JSONObject().put("request", copy(request)))
        }
        val action = s.getOrNull(3)
        if (s.size != 4 || action !in setOf("approve", "reject")) throw HttpError(404, "not found")
        requireRole(call, "teacher")
        val request = objects(state.optJSONArray("rescheduleRequests")).firstOrNull { it.optString("id") == s[2] }
            ?: throw HttpError(404, "Заявка не найдена")
        if (request.optString("status", "pending") != "pending") throw HttpError(409, "Заявка уже рассмотрена")
        if (action == "approve") {
            val event = objects(state.optJSONArray("scheduleEvents")).firstOrNull { it.optString("id") == request.optString("eventId") }
                ?: throw HttpError(404, "Занятие не найдено")
            event.put("date", request.optString("toDate")).put("time", request.optString("toTime"))
            event.remove("startsAtUtc")
            minutesBetween(request.optString("toTime"), request.optString("toEndTime"))?.let { event.put("durationMinutes", it) }
            request.put("status", "approved")
        } else {
            request.put("status", "rejected")
        }
        return ok(JSONObject().put("request", copy(request)))
    }

    private fun minutesBetween(start: String, end: String): Int? {
        val from = runCatching { LocalTime.parse(start.take(5)) }.getOrNull() ?: return null
        val to = runCatching { LocalTime.parse(end.take(5)) }.getOrNull() ?: return null
        val minutes = (to.toSecondOfDay() - from.toSecondOfDay()) / 60
        return minutes.takeIf { it > 0 }
    }

    // ---------------------------------------------------------------- homework

    private fun homeworkRoutes(call: Call): Reply {
        val s = call.segments
        if (s[1] == "homework-files") {
            call.allow("DELETE")
            if (s.size != 3) throw HttpError(404, "not found")
            return deleteHomeworkFile(call, s[2])
        }
        return when {
            s.size == 2 -> { call.allow("GET"); requireRole(call, "teacher"); jsonReply(200, JSONObject().put("submissions", JSONArray(submissions.toString()))) }
            s.size == 3 && s[2] == "my" -> {
                call.allow("GET")
                val (_, account) = requireRole(call, "student")
                jsonReply(200, JSONObject().put("submissions", submissionsOf(account.optString("studentId"))))
            }
            s.size == 3 && s[2] == "submit" -> { call.allow("POST"); submitHomework(call) }
            s.size == 3 -> { call.allow("DELETE"); deleteHomework(call, s[2]) }
            s.size == 4 && s[3] == "feedback" -> { call.allow("POST"); saveFeedback(call, s[2]) }
            s.size == 4 && s[3] == "checked" -> {
                call.allow("POST")
                requireRole(call, "teacher")
                val checked = call.json().optBoolean("checked", false)
                val sub = submission(s[2]).put("isChecked", checked).put("updatedAt", System.currentTimeMillis())
                ok(JSONObject().put("submission", copy(sub)))
            }
            else -> throw HttpError(404, "not found")
        }
    }

    private fun submission(id: String): JSONObject =
        objects(submissions).firstOrNull { it.optString("id") == id } ?: throw HttpError(404, "Работа не найдена")

    /** Stores the uploaded file parts and returns their descriptions. */
    private fun storeHomeworkFiles(parts: List<Part>): List<JSONObject> =
        parts.filter { !it.fileName.isNullOrBlank() }.map { part ->
            val id = "file-" + token().take(12)
            val name = safeName(part.fileName!!)
            files["files/homework/$id/$name"] = StoredFile(part.contentType, part.data)
            JSONObject().put("id", id).put("name", name).put("size", part.data.size)
                .put("mimeType", part.contentType).put("url", "/files/homework/$id/${encode(name)}")
        }

    private fun submitHomework(call: Call): Reply {
        val (session, account) = requireRole(call, "student")
        val studentId = account.optString("studentId")
        val parts = multipart(call, session)
        fun field(name: String) = parts.field(name).orEmpty()
        val lesson = objects(state.optJSONArray("lessons")).firstOrNull {
            it.optString("id") == field("lessonId") && it.optString("studentId") == studentId
        } ?: throw HttpError(404, "Занятие не найдено")
        val now = System.currentTimeMillis()
        val sub = objects(submissions).firstOrNull {
            it.optString("lessonId") == lesson.optString("id") && it.optString("studentId") == studentId
        } ?: JSONObject()
            .put("id", "hw-" + token().take(12))
            .put("lessonId", lesson.optString("id"))
            .put("studentId", studentId)
            .put("createdAt", now)
            .put("files", JSONArray())
            .put("feedback", JSONObject().put("text", "").put("files", JSONArray()))
            .also { submissions.put(it) }
        val bookName = objects(state.optJSONArray("books"))
            .firstOrNull { it.optString("id") == lesson.optString("bookId") }?.optString("name").orEmpty()
        sub.put("studentName", student(studentId).optString("name"))
            .put("lesson", JSONObject().put("date", lesson.optString("date")))
            .put("lessonDate", lesson.optString("date"))
            .put("bookName", bookName)
            .put("text", field("text"))
            .put("updatedAt", now)
            .put("isChecked", false)
        val fileList = array(sub, "files")
        storeHomeworkFiles(parts).forEach { fileList.put(it) }
        return ok(JSONObject().put("submission", copy(sub)))
    }

    /** A submission's own files and its feedback's. */
    private fun fileLists(sub: JSONObject): List<JSONArray> =
        listOfNotNull(sub.optJSONArray("files"), sub.optJSONObject("feedback")?.optJSONArray("files"))

    private fun mayEdit(account: JSONObject, sub: JSONObject): Boolean {
        val role = account.optString("role")
        return role == "teacher" || role == "admin" ||
            (role == "student" && account.optString("studentId") == sub.optString("studentId"))
    }

    private fun deleteHomework(call: Call, id: String): Reply {
        val account = signedIn(call).second
        val sub = submission(id)
        if (!mayEdit(account, sub)) throw HttpError(403, "Нет доступа")
        fileLists(sub).flatMap(::objects).forEach { files.remove(fileKey(it.optString("url"))) }
        submissions = filtered(submissions) { it !== sub }
        return ok()
    }

    private fun deleteHomeworkFile(call: Call, fileId: String): Reply {
        val account = signedIn(call).second
        for (sub in objects(submissions)) {
            for (list in fileLists(sub)) {
                val index = (0 until list.length()).firstOrNull { list.optJSONObject(it)?.optString("id") == fileId } ?: continue
                if (!mayEdit(account, sub)) throw HttpError(403, "Нет доступа")
                files.remove(fileKey(list.getJSONObject(index).optString("url")))
                list.remove(index)
                return ok()
            }
        }
        throw HttpError(404, "Файл не найден")
    }

    private fun saveFeedback(call: Call, id: String): Reply {
        val (session, _) = requireRole(call, "teacher")
        val sub = submission(id)
        val parts = multipart(call, session)
        val feedback = sub.optJSONObject("feedback") ?: JSONObject().also { sub.put("feedback", it) }
        feedback.put("text", parts.field("text").orEmpty())
        val list = array(feedback, "files") // earlier feedback files stay; remove them via /api/homework-files
        storeHomeworkFiles(parts).forEach { list.put(it) }
        return ok(JSONObject().put("submission", copy(sub)))
    }

    // ---------------------------------------------------------------- books and files

    private fun bookRoutes(call: Call): Reply {
        val s = call.segments
        if (s.size != 3) throw HttpError(404, "not found")
        if (s[2] == "upload") {
            call.allow("POST")
            val (session, _) = requireRole(call, "teacher")
            val parts = multipart(call, session)
            fun field(name: String) = parts.field(name).orEmpty().trim()
            val file = parts.firstOrNull { !it.fileName.isNullOrBlank() } ?: throw HttpError(400, "Файл не передан")
            val fileName = safeName(file.fileName!!)
            val id = field("bookId").ifBlank { "book-" + token().take(12) }
            val book = JSONObject()
                .put("id", id)
                .put("name", field("name").ifBlank { fileName.substringBeforeLast('.') })
                .put("link", "/files/books/$id/${encode(fileName)}")
                .put("fileName", fileName)
                .put("mimeType", file.contentType)
                .put("size", file.data.size)
            val books = array(state, "books")
            val index = (0 until books.length()).firstOrNull { books.optJSONObject(it)?.optString("id") == id }
            if (index != null) {
                files.remove(fileKey(books.getJSONObject(index).optString("link")))
                books.put(index, book)
            } else {
                books.put(book)
            }
            files["files/books/$id/$fileName"] = StoredFile(file.contentType, file.data)
            return ok(JSONObject().put("book", copy(book)))
        }
        call.allow("DELETE")
        requireRole(call, "teacher")
        val id = s[2]
        val book = objects(state.optJSONArray("books")).firstOrNull { it.optString("id") == id }
            ?: throw HttpError(404, "Учебник не найден")
        files.remove(fileKey(book.optString("link")))
        state.put("books", filtered(state.optJSONArray("books")) { it.optString("id") != id })
        objects(state.optJSONArray("students")).forEach { student ->
            student.optJSONArray("bookAccessIds")?.let { ids ->
                student.put("bookAccessIds", JSONArray(strings(ids).filter { it != id }))
            }
        }
        return ok()
    }

    private fun serveFile(call: Call): Reply {
        call.allow("GET")
        val file = files[call.path.trimStart('/')] ?: throw HttpError(404, "not found")
        return Reply(200, file.bytes, file.mimeType.ifBlank { "application/octet-stream" })
    }

    /** Storage key of a link: "/x", "./x" and absolute URLs all map to the decoded path "x". */
    private fun fileKey(link: String): String {
        val path = link.substringAfter("://", "").let { if (it.isEmpty()) link else "/" + it.substringAfter('/', "") }
        val raw = path.removePrefix(".").trimStart('/')
        return runCatching { URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8") }.getOrDefault(raw)
    }

    private fun safeName(name: String) = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }

    private fun encode(name: String) = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    // ---------------------------------------------------------------- app update

    private fun apkKey() = "files/update/app-${update.optString("versionName")}.apk"

    private fun updateInfo(call: Call): Reply {
        val host = call.header("Host")?.takeIf { it.isNotBlank() }
        val base = if (host != null) "http://$host/" else baseUrl
        val apk = files[apkKey()]?.bytes ?: ByteArray(0)
        val sha = shaOverride ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return jsonReply(
            200,
            JSONObject()
                .put("versionCode", update.optInt("versionCode"))
                .put("versionName", update.optString("versionName"))
                .put("apkUrl", base + apkKey())
                .put("sha256", sha)
                .put("notesRu", update.optString("notesRu"))
                .put("notesDe", update.optString("notesDe")),
        )
    }

    // ---------------------------------------------------------------- assistant

    private fun assistant(call: Call): Reply {
        requireRole(call, "teacher")
        val body = call.json()
        val message = body.optString("message").trim()
        if (message.isEmpty()) throw HttpError(400, "Пустая команда")
        val context = body.optJSONObject("context")
        val intent = intentOf(
            message,
            strings(context?.optJSONArray("students")),
            strings(context?.optJSONArray("books")),
        )
        return jsonReply(200, JSONObject().put("intent", intent))
    }

    /** Works the intent out of the message words (Russian or German keywords), specific phrases first. */
    private fun intentOf(message: String, students: List<String>, books: List<String>): JSONObject {
        val low = message.lowercase()
        fun has(vararg words: String) = words.any { low.contains(it) }
        // Text after the first matching phrase (taken from the original message when lengths agree).
        fun rest(vararg phrases: String): String {
            val source = if (low.length == message.length) message else low
            val hit = phrases.mapNotNull { p -> low.indexOf(p).takeIf { it >= 0 }?.let { it to p } }.minByOrNull { it.first }
                ?: return ""
            val after = source.substring(hit.first + hit.second.length).trim()
            return after.ifEmpty { source.substring(0, hit.first).trim() }
        }
        fun clean(text: String) = text.replace(Regex("[^\\p{L}\\p{N}\\s'-]"), " ").replace(Regex("\\s+"), " ").trim()
        // A student whose full name, or a word of it (without its ending, for Russian cases), occurs.
        val student = students.firstOrNull { name -> name.isNotBlank() && low.contains(name.lowercase()) }
            ?: students.firstOrNull { name ->
                name.lowercase().split(' ').filter { it.length > 1 }
                    .any { word -> low.contains(if (word.length >= 4) word.dropLast(1) else word) }
            }
        val book = books.firstOrNull { it.isNotBlank() && low.contains(it.lowercase()) }.orEmpty()
        val date = Regex("\\d{4}-\\d{2}-\\d{2}").find(message)?.value ?: when {
            has("послезавтра", "übermorgen") -> LocalDate.now().plusDays(2).toString()
            has("завтра", "morgen") -> LocalDate.now().plusDays(1).toString()
            has("сегодня", "heute") -> LocalDate.now().toString()
            else -> ""
        }
        fun intent(type: String) = JSONObject().put("type", type)
        fun target(known: String?, rest: String) = known
            ?: clean(rest).replace(Regex("^(для|у|für|von|bei) ", RegexOption.IGNORE_CASE), "").takeIf { it.isNotEmpty() }

        val addStudent = arrayOf("добавь ученика", "добавить ученика", "добавь ученицу", "новый ученик", "neuer schüler", "neue schülerin", "schüler hinzufügen")
        val deleteStudent = arrayOf("удали ученика", "удалить ученика", "удали ученицу", "schüler löschen", "schüler entfernen", "lösche schüler")
        val disable = arrayOf("выключи абонемент", "отключи абонемент", "выключить абонемент", "abo deaktivieren")
        val enable = arrayOf("включи абонемент", "включить абонемент", "abo aktivieren")
        return when {
            has(*addStudent) -> {
                val raw = rest(*addStudent)
                val email = Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+").find(raw)?.value.orEmpty()
                val name = clean(if (email.isEmpty()) raw else raw.replace(email, " "))
                if (name.isEmpty()) unsupported(message)
                else intent("student_add").put("name", name).put("email", email)
            }
            // A blank target would match the app's first student, so the name must be there.
            has(*deleteStudent) -> target(student, rest(*deleteStudent))
                ?.let { intent("student_delete").put("target", it) } ?: unsupported(message)
            has(*disable) -> target(student, rest(*disable))
                ?.let { intent("subscription_disable").put("target", it) } ?: unsupported(message)
            has(*enable) -> target(student, rest(*enable))
                ?.let { intent("subscription_enable").put("target", it) } ?: unsupported(message)
            has("абонемент", "abo") && student != null && countIn(message) != null ->
                intent("subscription_add").put("target", student).put("count", countIn(message))
                    .put("dateText", date).put("note", "")
            has("заняти", "урок", "stunde", "unterricht") && has("добав", "hinzu") && student != null ->
                intent("lesson_add").put("target", student).put("book", book).put("dateText", date)
                    .put("homework", "").put("stop", "").put("gameLinks", "")
            has("открой", "перейди", "покажи", "öffne", "zeige", "gehe zu") && section(low) != null ->
                intent("navigate").put("section", section(low))
            has("тема", "тему", "темы", "оформлени", "theme", "design") && theme(low) != null ->
                intent("theme").put("theme", theme(low))
            has("расписание", "stundenplan") -> intent("legacy_schedule").put("normalizedText", message)
            else -> unsupported(message)
        }
    }

    private fun unsupported(message: String): JSONObject {
        val cyrillic = message.any { it in 'А'..'я' || it == 'ё' || it == 'Ё' }
        val reply = if (cyrillic || message.none { it.isLetter() }) "Не понял команду: «$message»"
        else "Befehl nicht verstanden: „$message“"
        return JSONObject().put("type", "unsupported").put("reply", reply)
    }

    /** The first small number that is not part of a date. */
    private fun countIn(message: String): Int? =
        Regex("(?<![\\d-])\\d{1,3}(?![\\d-])").find(message.replace(Regex("\\d{4}-\\d{2}-\\d{2}"), " "))?.value?.toInt()

    private fun section(low: String): String? = listOf(
        "calendar" to listOf("календар", "kalender"),
        "homework" to listOf("домашн", "hausaufgab"),
        "subscriptions" to listOf("абонемент", "оплат", "abo", "zahlung"),
        "books" to listOf("учебник", "материал", "lehrbuch", "buch"),
        "students" to listOf("ученик", "учени", "schüler"),
        "home" to listOf("главн", "start"),
        "account" to listOf("настройк", "аккаунт", "konto", "einstellung"),
    ).firstOrNull { (_, words) -> words.any { low.contains(it) } }?.first

    private fun theme(low: String): String? = listOf(
        "dark" to listOf("тёмн", "темн", "dunkel"),
        "light" to listOf("светл", "hell"),
        "blue" to listOf("син", "blau"),
        "pink" to listOf("розов", "rosa"),
        "purple" to listOf("фиолет", "violett", "lila"),
    ).firstOrNull { (_, words) -> words.any { low.contains(it) } }?.first

    // ---------------------------------------------------------------- multipart

    /** A small binary-safe multipart/form-data parser. */
    private fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
        if (!contentType.lowercase().startsWith("multipart/form-data")) throw HttpError(400, "Ожидается multipart/form-data")
        val boundary = Regex("boundary=(\"?)([^\";]+)\\1").find(contentType)?.groupValues?.get(2)
            ?: throw HttpError(400, "Нет boundary в Content-Type")
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            var start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            if (start + 1 < body.size && body[start] == '\r'.code.toByte() && body[start + 1] == '\n'.code.toByte()) start += 2
            val next = indexOf(body, delimiter, start)
            if (next < 0) break
            var end = next
            if (end - 2 >= start && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
            val split = indexOf(body, headerEnd, start)
            if (split in start until end + 1) {
                val headers = String(body, start, split - start, Charsets.UTF_8).split("\r\n")
                val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
                val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }
                    ?.substringAfter(':')?.trim().orEmpty()
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val fileName = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val dataStart = minOf(split + headerEnd.size, end)
                parts += Part(name, fileName, type.ifBlank { "application/octet-stream" }, body.copyOfRange(dataStart, end))
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        if (pattern.isEmpty()) return from
        outer@ for (i in maxOf(from, 0)..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---------------------------------------------------------------- JSON helpers

    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun copy(json: JSONObject) = JSONObject(json.toString())

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

    /** A new array of deep copies of the objects that pass [keep]. */
    private fun filtered(array: JSONArray?, keep: (JSONObject) -> Boolean): JSONArray =
        JSONArray().also { out -> objects(array).filter(keep).forEach { out.put(copy(it)) } }

    /** The array under [key], created when missing. */
    private fun array(owner: JSONObject, key: String): JSONArray =
        owner.optJSONArray(key) ?: JSONArray().also { owner.put(key, it) }

    companion object {
        const val SESSION_COOKIE = "diary_session"
        const val CSRF_COOKIE = "csrf_token"
        const val CSRF_HEADER = "X-CSRF-Token"
        const val CSRF_FIELD = "csrf_token"
        private const val APP_REDIRECT = "evvinex-diary://vk-auth"

        /** RFC 6238 TOTP: HMAC-SHA1 over the 30 s step counter, 6 digits. */
        fun totp(secretBase32: String, timeMillis: Long = System.currentTimeMillis()): String {
            val key = base32(secretBase32)
            val counter = Math.floorDiv(timeMillis, 30_000L)
            val message = ByteArray(8) { i -> (counter ushr (56 - 8 * i)).toByte() }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            val hash = mac.doFinal(message)
            val offset = hash.last().toInt() and 0x0f
            val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)
            return (binary % 1_000_000).toString().padStart(6, '0')
        }

        private fun base32(text: String): ByteArray {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            val out = java.io.ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (c in text.uppercase().filter { it != '=' && !it.isWhitespace() && it != '-' }) {
                val value = alphabet.indexOf(c)
                require(value >= 0) { "Invalid base32 character: $c" }
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write((buffer shr bits) and 0xff)
                }
            }
            return out.toByteArray()
        }
    }
}

/** Runs the stand-in alone: port from args[0] (default 8080); keeps running until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("diary.port")?.toIntOrNull() ?: 8080
    val server = DiaryServer(port).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
