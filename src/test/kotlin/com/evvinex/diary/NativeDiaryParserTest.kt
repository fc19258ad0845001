/*
 * Pins how NativeDiaryParser turns the server's state and homework JSON into the snapshot the
 * screens read. It covers the time-zone conversion of schedule slots by role, sort orders,
 * placeholder names, the joining of book URLs, duration limits and per-student payments. Each test
 * builds a snapshot through the parse helper with a fixed user whose role varies, then checks one
 * projection of it. setUp fixes the JVM default zone at UTC+5 so that conversions give known
 * results. restoreZone puts the earlier zone back after every test.
 */
package com.evvinex.diary

import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiaryParser
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeUser
import java.time.YearMonth
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules by which the server's JSON becomes what the screens show. */
@RunWith(RobolectricTestRunner::class)
class NativeDiaryParserTest {
    /**
     * Captured when the instance is built, before setUp changes the default, so restoreZone can
     * put back the zone the test began with.
     */
    private val savedZone = TimeZone.getDefault()

    @Before fun setUp() {
        TestDiary.server // EnvironmentConfig reads the server's base URL
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg")) // UTC+5, Moscow is UTC+3
    }

    @After fun restoreZone() = TimeZone.setDefault(savedZone)

    /**
     * The homework JSON is optional: with no homework string, null reaches the parser, so tests
     * without submissions run it with no homework object.
     */
    private fun parse(role: DiaryRole, state: String, homework: String? = null): NativeDiarySnapshot =
        NativeDiaryParser.parseSnapshot(
            NativeUser("u", "u@example.com", "U", role, false, false),
            JSONObject(state),
            homework?.let(::JSONObject),
        )

    /**
     * Renders each event as "date time", so a whole list of slots compares in one assertion.
     */
    private fun NativeDiarySnapshot.slots() = scheduleEvents.map { "${it.date} ${it.time}" }

    @Test fun teacherSeesScheduleZoneOthersTheDeviceZone() {
        val state = """{"scheduleTimeZone": "Europe/Moscow", "scheduleEvents": [{"id": "e", "date": "2024-03-10", "time": "23:30:00"}]}"""
        // The teacher keeps the schedule zone, so 23:30 Moscow stays 23:30 and the seconds are
        // dropped. Students and parents get the device zone: 23:30 at UTC+3 is 20:30 UTC, which is
        // 01:30 on the next day at UTC+5.
        assertEquals(listOf("2024-03-10 23:30"), parse(DiaryRole.TEACHER, state).slots())
        assertEquals(listOf("2024-03-11 01:30"), parse(DiaryRole.STUDENT, state).slots())
        assertEquals(listOf("2024-03-11 01:30"), parse(DiaryRole.PARENT, state).slots())
    }

    @Test fun startsAtUtcWinsAndAnInvalidZoneFallsBackToMoscow() {
        val event = parse(
            DiaryRole.TEACHER,
            """{"scheduleTimeZone": "Mars/Olympus", "scheduleEvents": [
                {"id": "e", "date": "2024-03-10", "time": "12:00", "startsAtUtc": "2024-03-10T20:30:00Z"}]}""",
        ).scheduleEvents.single()
        // startsAtUtc overrides the date and time sent: 20:30Z plus Moscow's three hours gives
        // 23:30, not 12:00. The unknown zone name falls back to Europe/Moscow, which the teacher
        // role keeps.
        assertEquals("2024-03-10 23:30", "${event.date} ${event.time}")
        assertEquals("Europe/Moscow", event.sourceTimeZone)
        assertEquals("2024-03-10T20:30:00Z", event.startsAtUtc)
    }

    @Test fun anUnparseableDateOrTimeIsKeptAsSent() {
        val event = parse(
            DiaryRole.STUDENT,
            """{"scheduleEvents": [{"id": "e", "date": "завтра", "time": "later"}]}""",
        ).scheduleEvents.single()
        // Values that do not parse are neither converted nor dropped, and with no instant known,
        // startsAtUtc stays empty.
        assertEquals("завтра later", "${event.date} ${event.time}")
        assertEquals("", event.startsAtUtc)
    }

    @Test fun eventsRequestsAndHomeworkAreSorted() {
        val snapshot = parse(
            DiaryRole.TEACHER,
            """{"scheduleEvents": [
                  {"id": "c", "date": "2024-03-11", "time": "09:00"},
                  {"id": "b", "date": "2024-03-10", "time": "18:00"},
                  {"id": "a", "date": "2024-03-10", "time": "08:00"}],
                "rescheduleRequests": [
                  {"id": "done", "status": "approved", "toDate": "2024-03-01", "toTime": "10:00"},
                  {"id": "late", "status": "pending", "toDate": "2024-03-20", "toTime": "10:00"},
                  {"id": "early", "status": "pending", "toDate": "2024-03-05", "toTime": "10:00"}]}""",
            """{"submissions": [
                  {"id": "old", "updatedAt": 100},
                  {"id": "new", "updatedAt": 300},
                  {"id": "created", "createdAt": 200},
                  {"id": "undated"}]}""",
        )
        // Events sort by date, then by time, whatever their input order.
        assertEquals(listOf("a", "b", "c"), snapshot.scheduleEvents.map { it.id })
        // Pending requests come first, ordered by target date, and the rest follow; the pending
        // count includes only the two pending ones.
        assertEquals(listOf("early", "late", "done"), snapshot.rescheduleRequests.map { it.id })
        assertEquals(2, snapshot.pendingRescheduleCount)
        // Submissions sort newest first by updatedAt, falling back to createdAt, so 200 sits
        // between 300 and 100; one with neither timestamp goes last.
        assertEquals(listOf("new", "created", "old", "undated"), snapshot.homework.map { it.id })
    }

    @Test fun blankNamesGetPlaceholders() {
        val snapshot = parse(
            DiaryRole.TEACHER,
            """{"students": [{"id": "s1"}, {"name": " "}], "books": [{"id": "b1"}],
                "scheduleEvents": [{"id": "e", "date": "2024-03-10", "time": "10:00"}],
                "rescheduleRequests": [{"id": "r"}]}""",
        )
        // Two student entries yield one student, and its name is the placeholder.
        assertEquals(listOf("Ученик"), snapshot.students.map { it.name })
        assertEquals("Учебник", snapshot.books.single().name)
        assertEquals("Занятие", snapshot.scheduleEvents.single().title)
        assertEquals("Ученик", snapshot.rescheduleRequests.single().studentName)
        assertEquals("Занятие", snapshot.rescheduleRequests.single().title)
    }

    @Test fun adminNamesGiveWayToTheVkName() {
        fun name(json: String) = NativeDiaryParser.parseUser(JSONObject(json)).fullName
        // A stored name of Admin or админ gives way to vkDisplayName, while a real name is kept
        // even when a VK name exists.
        assertEquals("Анна VK", name("""{"fullName": "Admin", "vkDisplayName": "Анна VK"}"""))
        assertEquals("Анна VK", name("""{"name": "админ", "vkDisplayName": "Анна VK"}"""))
        assertEquals("Анна Петрова", name("""{"name": "Анна Петрова", "vkDisplayName": "Анна VK"}"""))
    }

    @Test fun relativeBookLinksJoinTheBaseUrl() {
        // The expected URLs are built from the production base with its trailing slash trimmed, so
        // a link starting with / or ./ must join without a doubled slash; absolute links pass
        // through unchanged.
        val base = EnvironmentConfig.PROD_BASE_URL.trimEnd('/')
        val urls = parse(
            DiaryRole.TEACHER,
            """{"books": [{"id": "1", "link": "/files/a.pdf"}, {"id": "2", "link": "./files/b.pdf"},
                {"id": "3", "link": "https://cdn.example/c.pdf"}]}""",
        ).books.map { it.url }
        assertEquals(listOf("$base/files/a.pdf", "$base/files/b.pdf", "https://cdn.example/c.pdf"), urls)
    }

    @Test fun durationIsClampedTo5Through480() {
        val durations = parse(
            DiaryRole.TEACHER,
            """{"scheduleEvents": [
                {"id": "a", "date": "2024-03-10", "time": "08:00", "durationMinutes": 1},
                {"id": "b", "date": "2024-03-10", "time": "09:00", "durationMinutes": 1000},
                {"id": "c", "date": "2024-03-10", "time": "10:00"}]}""",
        ).scheduleEvents.map { it.durationMinutes }
        // A duration of 1 is raised to 5, 1000 is lowered to 480, and a missing duration defaults
        // to 60.
        assertEquals(listOf(5, 480, 60), durations)
    }

    @Test fun paymentsCoverKnownStudentsAndThisMonth() {
        // YearMonth prints as year-month, the same form as the receivedByMonth keys, so the
        // payload always targets the current month in the default zone.
        val month = YearMonth.now()
        val payments = parse(
            DiaryRole.TEACHER,
            """{"students": [{"id": "s1", "name": "Маша"}, {"id": "s2", "name": "Петя"}],
                "payments": {"students": {
                  "s1": {"price": 800, "receivedByMonth": {"$month": 1600, "${month.minusMonths(1)}": 900}},
                  "gone": {"price": 500, "receivedByMonth": {"$month": 500}}}}}""",
        ).payments.map { "${it.studentId}:${it.lessonPrice}:${it.receivedThisMonth}" }
        // Rows follow the students list. s1 takes only this month's 1600, not last month's 900. s2
        // has no payment entry and gets zeros. The id "gone" matches no student and is dropped.
        assertEquals(listOf("s1:800:1600", "s2:0:0"), payments)
    }
}
