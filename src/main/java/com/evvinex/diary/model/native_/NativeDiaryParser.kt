/*
 * Turns JSON from the diary server into the app's native model: parseUser builds the signed-in
 * user, and parseSnapshot combines that user with the state object and an optional homework
 * payload into one NativeDiarySnapshot. Students are parsed first because their id-to-name map is
 * reused to label schedule events, subscriptions and payments. Schedule times are moved from a
 * source time zone into the viewer's zone, which is the source zone for teachers and the device
 * zone for everyone else. Blank text fields fall back to Russian placeholder labels, and each list
 * is sorted before it is returned.
 */
package com.evvinex.diary.model.native_

import com.evvinex.diary.config.EnvironmentConfig
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NativeDiaryParser {
    fun parseUser(json: JSONObject): NativeUser {
        // The role is resolved first because a TEACHER role also makes isAdmin true, whatever the
        // is_admin flag says.
        val role = DiaryRole.from(json.cleanString("role"))
        // Generic admin names are not used as a display name
        val fullName = json.cleanString("fullName").ifBlank { json.cleanString("name") }
            .takeUnless { it.lowercase(Locale.ROOT) in setOf("admin", "админ", "administrator") }
        // For example, a name of "Admin" lowercases to "admin", becomes null, and
        // orEmpty().ifBlank then falls through to vkDisplayName.
        return NativeUser(
            id = json.cleanString("id"),
            email = json.cleanString("email"),
            fullName = fullName.orEmpty().ifBlank { json.cleanString("vkDisplayName") },
            role = role,
            isAdmin = json.optBoolean("is_admin", false) || role == DiaryRole.TEACHER,
            emailVerified = json.optBoolean("email_verified", false)
        )
    }

    fun parseSnapshot(
        user: NativeUser,
        state: JSONObject,
        homeworkPayload: JSONObject?
    ): NativeDiarySnapshot {
        // Parsed before everything else so the id-to-name map exists for events, subscriptions and
        // payments; if two students share an id, associate keeps the later name.
        val students = parseStudents(state)
        val studentsById = students.associate { it.id to it.name }
        // ZoneId.of throws on an unknown id, so both a blank and an invalid scheduleTimeZone end
        // up as Europe/Moscow.
        val sourceZone = runCatching {
            ZoneId.of(state.cleanString("scheduleTimeZone").ifBlank { "Europe/Moscow" })
        }.getOrElse { ZoneId.of("Europe/Moscow") }
        // Teachers see lesson times in the schedule's own zone, while other users see them
        // converted to the device's current zone.
        val viewerZone = if (user.role == DiaryRole.TEACHER) {
            sourceZone
        } else {
            ZoneId.systemDefault()
        }
        // A separately fetched homework payload wins over the copy embedded in state; an empty
        // object keeps parseHomework's input non-null.
        val homework = homeworkPayload
            ?: state.optJSONObject("homework")
            ?: JSONObject()
        val reschedules = parseRescheduleRequests(state.optJSONArray("rescheduleRequests"))
        val books = parseBooks(state.optJSONArray("books"))
        val events = parseEvents(state.optJSONArray("scheduleEvents"), studentsById, sourceZone, viewerZone)
        val homeworkItems = parseHomework(homework.optJSONArray("submissions"))
        val subscriptions = parseSubscriptions(state.optJSONObject("subscriptions"), studentsById)
        val payments = parsePayments(state.optJSONObject("payments"), studentsById)
        // Requests saved with a blank status are stored as "pending" by parseRescheduleRequests,
        // so they also count toward pendingRescheduleCount.
        return NativeDiarySnapshot(
            user = user,
            students = students,
            books = books,
            scheduleEvents = events,
            homework = homeworkItems,
            subscriptions = subscriptions,
            payments = payments,
            rescheduleRequests = reschedules,
            pendingRescheduleCount = reschedules.count { it.status == "pending" },
            miroUrl = state.optJSONObject("miroBoard")?.cleanString("link").orEmpty(),
            telemostUrl = state.cleanString("telemostLink").ifBlank {
                // Without a snapshot-level link, the first student's personal link is used, or an
                // empty string when there are no students.
                students.firstOrNull()?.telemostLink.orEmpty()
            },
            serverMessage = state.cleanString("message")
        )
    }

    private fun parseStudents(state: JSONObject): List<NativeStudent> {
        val array = state.optJSONArray("students")
        // Without a "students" array, fall back to a single "student" object
        val objects = array?.objects()?.toList() ?: run {
            val single = state.optJSONObject("student")
            if (single == null) emptyList() else listOf(single)
        }
        return objects.mapNotNull { json ->
            val id = json.cleanString("id")
            val name = json.cleanString("name")
            // An entry is dropped only when both id and name are blank; a student with a name but
            // no id is kept with an empty id.
            if (id.isBlank() && name.isBlank()) return@mapNotNull null
            NativeStudent(
                id = id,
                name = name.ifBlank { "Ученик" },
                email = json.cleanString("email"),
                kind = json.cleanString("kind").ifBlank { "student" },
                telemostLink = json.cleanString("telemostLink"),
                vkProfileUrl = json.cleanString("vkProfileUrl"),
                okProfileUrl = json.cleanString("okProfileUrl"),
                parentVkProfileUrl = json.cleanString("parentVkProfileUrl"),
                parentOkProfileUrl = json.cleanString("parentOkProfileUrl")
            )
        }
    }

    private fun parseBooks(array: JSONArray?): List<NativeBook> {
        return array.objects().mapNotNull { json ->
            val id = json.cleanString("id")
            val name = json.cleanString("name")
            val link = json.cleanString("link")
            // Books follow the same keep rule as students, and a negative size is stored as 0.
            if (id.isBlank() && name.isBlank()) return@mapNotNull null
            NativeBook(
                id = id,
                name = name.ifBlank { "Учебник" },
                url = link.toAbsoluteDiaryUrl(),
                fileName = json.cleanString("fileName"),
                mimeType = json.cleanString("mimeType"),
                sizeBytes = json.optLong("size", 0L).coerceAtLeast(0)
            )
        }.toList()
    }

    private fun parseEvents(
        array: JSONArray?,
        studentsById: Map<String, String>,
        sourceZone: ZoneId,
        viewerZone: ZoneId
    ): List<NativeScheduleEvent> {
        return array.objects().mapNotNull { json ->
            val originalDate = json.cleanString("date").ifBlank {
                json.cleanString("originalDate")
            }
            // An event with neither date nor originalDate cannot be placed, so it is skipped.
            if (originalDate.isBlank()) return@mapNotNull null
            // Keeps only hours and minutes, so "09:30:00" becomes "09:30" and matches the HH:mm
            // pattern below.
            val originalTime = json.cleanString("time").take(5)
            // A valid per-event zone overrides the snapshot zone; a blank or invalid one falls
            // back to it.
            val sourceZoneForEvent = json.cleanString("sourceTimeZone")
                .takeIf(String::isNotBlank)
                ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                ?: sourceZone
            // Prefer the UTC start; otherwise read date and time in the event's source zone
            val instant = json.cleanString("startsAtUtc")
                .takeIf(String::isNotBlank)
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?: runCatching {
                    // Only the first ten characters of the date are parsed, so a full date-time
                    // string still works; if date or time fail to parse, instant stays null.
                    LocalDateTime.of(
                        LocalDate.parse(originalDate.take(10)),
                        LocalTime.parse(originalTime, DateTimeFormatter.ofPattern("HH:mm"))
                    ).atZone(sourceZoneForEvent).toInstant()
                }.getOrNull()
            // With no instant, the original date and time strings are shown unconverted.
            // Otherwise, 18:00 in a UTC+3 source zone appears as 20:00 to a viewer in UTC+5.
            val local = instant?.atZone(viewerZone)
            val localDate = local?.toLocalDate()?.toString() ?: originalDate
            val localTime = local?.toLocalTime()?.format(DateTimeFormatter.ofPattern("HH:mm"))
                ?: originalTime
            // Ids missing from the student map are skipped; if none resolve, the event's own
            // studentName is used, or the list stays empty.
            val studentNames = json.optJSONArray("studentIds").strings()
                .mapNotNull { studentsById[it] }
                .toList()
                .ifEmpty {
                    listOfNotNull(json.cleanString("studentName").takeIf(String::isNotBlank))
                }
            // Duration defaults to 60 and is clamped, so 0 becomes 5 and 600 becomes 480; the
            // final sort compares zero-padded date and time strings, which order chronologically.
            NativeScheduleEvent(
                id = json.cleanString("id"),
                date = localDate,
                time = localTime,
                startsAtUtc = instant?.toString().orEmpty(),
                sourceTimeZone = sourceZoneForEvent.id,
                durationMinutes = json.optInt("durationMinutes", 60).coerceIn(5, 480),
                title = json.cleanString("title").ifBlank { "Занятие" },
                note = json.cleanString("note"),
                studentNames = studentNames,
                status = json.cleanString("status").ifBlank { "active" }
            )
        }.toList().sortedWith(compareBy({ it.date }, { it.time }))
    }

    /**
     * Every submission is kept, even without an id; lessonDate prefers the nested lesson object,
     * updatedAt falls back to createdAt and then 0, and the newest come first.
     */
    private fun parseHomework(array: JSONArray?): List<NativeHomeworkItem> {
        return array.objects().map { json ->
            val lesson = json.optJSONObject("lesson")
            NativeHomeworkItem(
                id = json.cleanString("id"),
                studentName = json.cleanString("studentName"),
                lessonDate = lesson?.cleanString("date").orEmpty()
                    .ifBlank { json.cleanString("lessonDate") },
                bookName = json.cleanString("bookName"),
                text = json.cleanString("text"),
                updatedAt = json.optLong("updatedAt", json.optLong("createdAt", 0L)),
                isChecked = json.optBoolean("isChecked", false),
                attachmentCount = json.optJSONArray("files")?.length() ?: 0
            )
        }.toList().sortedByDescending { it.updatedAt }
    }

    private fun parseSubscriptions(
        json: JSONObject?,
        studentsById: Map<String, String>
    ): List<NativeSubscription> {
        if (json == null) return emptyList()
        // Each key is a student id, and keys whose value is not an object are skipped; ids unknown
        // to the student map get the placeholder name.
        return json.keys().asSequence().mapNotNull { studentId ->
            val subscription = json.optJSONObject(studentId) ?: return@mapNotNull null
            // Negative counts add nothing, so package counts 8, -2 and 4 give 12 purchased
            // lessons.
            val packageCount = subscription.optJSONArray("packages").objects().sumOf {
                it.optInt("count", 0).coerceAtLeast(0)
            }
            NativeSubscription(
                studentId = studentId,
                studentName = studentsById[studentId].orEmpty().ifBlank { "Ученик" },
                enabled = subscription.optBoolean("enabled", false),
                purchasedLessons = packageCount
            )
        }.toList().sortedBy { it.studentName }
    }

    private fun parsePayments(
        json: JSONObject?,
        studentsById: Map<String, String>
    ): List<NativePayment> {
        // Rows come from the known students rather than the payment keys, so each student gets a
        // row, with zeros when no payment data exists.
        val students = json?.optJSONObject("students")
        // The current month as "yyyy-MM", read from the system clock, selects this month's entry
        // in receivedByMonth.
        val month = YearMonth.now().toString()
        return studentsById.asSequence().map { (studentId, name) ->
            val payment = students?.optJSONObject(studentId)
            NativePayment(
                studentId = studentId,
                studentName = name.ifBlank { "Ученик" },
                lessonPrice = payment?.optLong("price", 0L)?.coerceAtLeast(0L) ?: 0L,
                receivedThisMonth = payment?.optJSONObject("receivedByMonth")
                    ?.optLong(month, 0L)
                    ?.coerceAtLeast(0L) ?: 0L
            )
        }.toList().sortedBy { it.studentName }
    }

    private fun parseRescheduleRequests(array: JSONArray?): List<NativeRescheduleRequest> {
        return array.objects().mapNotNull { json ->
            val id = json.cleanString("id")
            // Requests without an id are dropped; the sort puts pending ones first (false sorts
            // before true), then orders by target date and time.
            if (id.isBlank()) return@mapNotNull null
            NativeRescheduleRequest(
                id = id,
                studentName = json.cleanString("studentName").ifBlank { "Ученик" },
                fromDate = json.cleanString("fromDate"),
                fromTime = json.cleanString("fromTime"),
                toDate = json.cleanString("toDate"),
                toTime = json.cleanString("toTime"),
                toEndTime = json.cleanString("toEndTime"),
                title = json.cleanString("title").ifBlank { "Занятие" },
                status = json.cleanString("status").ifBlank { "pending" },
                note = json.cleanString("note")
            )
        }.toList().sortedWith(
            compareBy<NativeRescheduleRequest>(
                { it.status != "pending" },
                { it.toDate },
                { it.toTime }
            )
        )
    }

    // Relative links ("./x" or "/x") are resolved against the diary site
    private fun String.toAbsoluteDiaryUrl(): String {
        // Only an https prefix counts as already absolute; any other string that starts with
        // neither "./" nor "/" is returned unchanged.
        if (isBlank()) return ""
        if (startsWith("https://", ignoreCase = true)) return this
        // The base's trailing slash is trimmed so "./files/a.pdf" becomes base + "/files/a.pdf"
        // without a double slash.
        val base = EnvironmentConfig.PROD_BASE_URL.trimEnd('/')
        return when {
            startsWith("./") -> "$base/${removePrefix("./")}"
            startsWith("/") -> "$base$this"
            else -> this
        }
    }
}
