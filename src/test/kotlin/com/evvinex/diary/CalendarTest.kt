/*
 * Signs in through the screen as the teacher or the student, opens the calendar and drives it,
 * then checks both the screen and the server's JSON state, whose scheduleEvents and
 * rescheduleRequests lists event() and requests() read back. Rows are matched by a time range plus
 * a name: mashaToday is e1, today 10:00–11:00, and petyaTomorrow is a lesson tomorrow at
 * 15:00–16:00, so the selected day is checked by which of the two rows shows.
 */
package com.evvinex.diary

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calendar: a day's events, a teacher's cancel, a student's move request and the teacher's approval. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val diary = DiaryRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    /**
     * today is the device's local date; every expected date below is derived from it.
     */
    private val today = LocalDate.now()
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * substring = true lets the time range match inside a longer row text.
     */
    private val mashaToday = hasText("10:00–11:00", substring = true) and hasText("Маша Иванова")
    private val petyaTomorrow = hasText("15:00–16:00", substring = true) and hasText("Петя Сидоров")

    @Test
    fun selectedDayListsItsEvents() {
        openCalendar(TEACHER, TEACHER_PASSWORD)
        compose.scrollTo(mashaToday)
        compose.onNode(petyaTomorrow).assertDoesNotExist()

        val tomorrow = today.plusDays(1)
        // The month arrow selects the 1st of the next month; any other day is picked on the board.
        val target = if (tomorrow.month != today.month) hasText("›") else hasText(tomorrow.dayOfMonth.toString())
        compose.scrollTo(target and hasClickAction())
        compose.onNode(target and hasClickAction()).performClick()
        compose.settle(200)
        compose.scrollTo(petyaTomorrow)
        compose.onNode(mashaToday).assertDoesNotExist()
    }

    @Test
    fun teacherCancelsAnEvent() {
        openCalendar(TEACHER, TEACHER_PASSWORD)
        compose.scrollTo(mashaToday)
        // The exact match keeps "Отменить" from hitting the "Отменить занятие" button, and the
        // click on that second button is the cancel itself.
        compose.onNode(hasText("Отменить") and hasClickAction()).performClick()
        compose.onNode(hasText("Отменить занятие") and hasClickAction()).performClick()
        compose.waitForText("На этот день занятий нет.")
        // The event is expected to stay in the state with status "cancelled" rather than be
        // removed, since single() must still find it.
        assertEquals("cancelled", event("e1").getString("status"))
        compose.onNode(mashaToday).assertDoesNotExist()
    }

    @Test
    fun studentRequestsAMove() {
        openCalendar(STUDENT, STUDENT_PASSWORD)
        compose.scrollTo(hasText("Запросить перенос"))
        compose.onNode(hasText("Запросить перенос") and hasClickAction()).performClick()
        compose.waitForText("Перенести занятие")
        // The student sees e1 (today 10:00–11:00 in the schedule's zone) in the device's zone.
        val start = today.atTime(10, 0).atZone(ZoneId.of("Europe/Moscow")).withZoneSameInstant(ZoneId.systemDefault())
        compose.onNode(field("Дата (ГГГГ-ММ-ДД)") and hasText(start.toLocalDate().toString())).assertExists()
        compose.onNode(field("Начало (ЧЧ:ММ)") and hasText(hhmm.format(start))).assertExists()
        compose.onNode(field("Конец (ЧЧ:ММ)") and hasText(hhmm.format(start.plusHours(1)))).assertExists()

        val newDate = today.plusDays(5).toString()
        compose.onNode(field("Дата (ГГГГ-ММ-ДД)")).performTextReplacement(newDate)
        compose.onNode(field("Начало (ЧЧ:ММ)")).performTextReplacement("13:00")
        // An end of 12:30 before a start of 13:00 must be refused in the app: the dialog stays
        // open and nothing new reaches the server, where r1 is the only request.
        compose.onNode(field("Конец (ЧЧ:ММ)")).performTextReplacement("12:30")
        compose.onNode(hasText("Отправить запрос") and hasClickAction()).performClick()
        compose.waitForText("Конец должен быть позже начала.")
        compose.onNode(hasText("Перенести занятие")).assertIsDisplayed()
        assertEquals(1, requests().size)

        compose.onNode(field("Конец (ЧЧ:ММ)")).performTextReplacement("14:00")
        compose.onNode(hasText("Отправить запрос") and hasClickAction()).performClick()
        compose.waitForText("Запрос на перенос отправлен преподавателю.")
        val request = requests().single { it.getString("id") != "r1" }
        // The new request is expected to keep the times exactly as typed, 13:00 to 14:00, without
        // the zone conversion applied when they were shown.
        assertEquals(
            listOf("e1", newDate, "13:00", "14:00", "pending"),
            listOf("eventId", "toDate", "toTime", "toEndTime", "status").map { request.getString(it) },
        )
        compose.onNode(hasText("Перенести занятие")).assertDoesNotExist()
    }

    @Test
    fun teacherApprovesAMoveOnTheHomeScreen() {
        compose.signInOnScreen(TEACHER, TEACHER_PASSWORD)
        compose.waitForText("Кабинет преподавателя")
        compose.scrollTo(hasText("Одобрить"))
        compose.onNode(hasText("Одобрить") and hasClickAction()).performClick()
        compose.waitForText("Подтвердить перенос?")
        // "Одобрить" labels both the row's button and the dialog's confirm button;
        // hasAnyAncestor(isDialog()) picks the one in the dialog.
        compose.onNode(hasText("Одобрить") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Перенос одобрен.")

        val moved = event("e3")
        // Approving r1 is expected to move e3 itself, to today plus three days at 14:00, and to
        // mark r1 approved.
        assertEquals(today.plusDays(3).toString() to "14:00", moved.getString("date") to moved.getString("time"))
        assertEquals("approved", requests().single { it.getString("id") == "r1" }.getString("status"))
        // With its only pending request decided, the counter line and the approve button are
        // expected to be gone from the home screen.
        compose.onNode(hasText("Ожидают решения: 1")).assertDoesNotExist()
        compose.onNode(hasText("Одобрить")).assertDoesNotExist()
    }

    private fun openCalendar(email: String, password: String) {
        compose.signInOnScreen(email, password)
        compose.waitForText("Главная")
        compose.waitForText("Кабинет")
        compose.onNode(hasText("Календарь") and hasClickAction()).performClick()
        compose.settle(300)
    }

    /**
     * A text field's label is part of its text semantics, so combining field(label) with
     * hasText(value) picks the field by its label and checks its value on the same node.
     */
    private fun field(label: String) = hasSetTextAction() and hasText(label)

    private fun event(id: String): JSONObject = objects("scheduleEvents").single { it.getString("id") == id }

    private fun requests(): List<JSONObject> = objects("rescheduleRequests")

    private fun objects(key: String): List<JSONObject> =
        diary.server.state().getJSONArray(key).objects()
}
