/*
 * Drives MainActivity end to end under Robolectric against the shared test diary server. DiaryRule
 * is the outer rule, so the seed is reset before the compose rule launches the activity. Each test
 * signs in on the login screen and waits for a role-specific text. It then checks the home cards,
 * or moves through the bottom bar, the "Ещё" list, the books section and back presses. A
 * wide-screen configuration replaces the bottom bar with a navigation rail.
 */
package com.evvinex.diary

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home screen of each role, and moving between sections: bottom bar, More, back, the wide rail. */
@RunWith(RobolectricTestRunner::class)
class HomeAndNavigationTest {
    /**
     * No account is given, so every test signs in through the login screen instead of with stored
     * cookies.
     */
    private val diary = DiaryRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    @Test
    fun teacherHomeShowsTheirNameCountsAndPendingRequests() {
        showsHome(TEACHER, TEACHER_PASSWORD, "Анна Петрова", "Кабинет преподавателя")
        // Seed: e2, e3, e5 lie ahead, and e1 (today 10:00–11:00 in the schedule's zone) until it ends.
        val e1Ends = LocalDate.now().atTime(11, 0).atZone(ZoneId.of("Europe/Moscow")).toInstant()
        // For example, at 10:30 Moscow time e1 has not ended and the count is 4; from 11:00 on it
        // is 3.
        val upcoming = if (Instant.now() < e1Ends) "4" else "3"
        // Pairing the number with its "Ближайшие" sibling picks the count on that card, not some
        // other matching digit on screen.
        compose.onNode(hasText(upcoming) and hasAnySibling(hasText("Ближайшие"))).assertIsDisplayed()
        compose.scrollTo(hasText("Ожидают решения: 1"))
        compose.onNode(hasText("Запросы переноса")).assertIsDisplayed()
    }

    @Test
    fun studentHomeShowsTheStudentsCabinet() = showsHome(STUDENT, STUDENT_PASSWORD, "Маша Иванова", "Кабинет ученика")

    @Test
    fun parentHomeShowsTheParentsCabinet() = showsHome(PARENT, PARENT_PASSWORD, "Ольга Иванова", "Кабинет родителя")

    @Test
    fun bottomBarMoreAndBackMoveBetweenSections() {
        signIn(TEACHER, TEACHER_PASSWORD, "Кабинет преподавателя")
        tab("Календарь")
        compose.scrollTo(hasText("Расписание"))
        compose.onNode(hasText("Расписание")).assertIsDisplayed()
        tab("Домашки")
        compose.waitForText("Домашние задания")
        tab("Ещё")
        listOf("Ученики", "Учебники", "Абонементы и оплаты", "Аккаунт и приложение").forEach { compose.scrollTo(hasText(it)) }

        compose.scrollTo(hasText("Ученики"))
        compose.onNode(hasText("Ученики") and hasClickAction()).performClick()
        compose.waitForText("Добавить ученика")
        // Back from the students page returns to the "Ещё" list, where the add-student button no
        // longer exists.
        back()
        compose.scrollTo(hasText("Аккаунт и приложение"))
        compose.onNode(hasText("Добавить ученика")).assertDoesNotExist()
        compose.scrollTo(hasText("Учебники"))

        compose.onNode(hasText("Учебники") and hasClickAction()).performClick()
        compose.waitForText("Загрузить учебник")
        // A material that cannot open inside the app still gets its own page with its title and
        // the message, replacing the books list until back is pressed.
        compose.onNode(hasText("Открыть") and hasAnySibling(hasText("English File"))).performClick()
        compose.waitForText("Материал нельзя открыть внутри приложения.")
        compose.onNode(hasText("English File")).assertIsDisplayed() // the page's title
        compose.onNode(hasText("Загрузить учебник")).assertDoesNotExist()
        back()
        compose.waitForText("Загрузить учебник")
        compose.scrollTo(hasText("Grammar in Use"))
    }

    @Test
    @Config(qualifiers = "w900dp-h900dp")
    fun wideScreenShowsTheNavigationRail() {
        signIn(TEACHER, TEACHER_PASSWORD, "Календарь занятий")
        listOf("Главная", "Календарь", "Домашние задания", "Ученики", "Учебники", "Абонементы и оплаты", "Аккаунт")
            .forEach { compose.onNode(hasText(it) and hasClickAction()).assertIsDisplayed() }
        compose.onNode(hasText("Ещё")).assertDoesNotExist()
        compose.onNode(hasText("Ученики") and hasClickAction()).performClick()
        compose.waitForText("Добавить ученика")
    }

    /** Signs in and finds the home's welcome card (name, cabinet) and Masha's one unchecked work (hw1). */
    private fun showsHome(email: String, password: String, name: String, cabinet: String) {
        signIn(email, password, cabinet)
        compose.onNode(hasText(name) and hasAnySibling(hasText(cabinet))).assertIsDisplayed()
        compose.scrollTo(hasText("Непроверено"))
        // The count is 1 for all three roles, since each cabinet's home counts Masha's hw1.
        compose.onNode(hasText("1") and hasAnySibling(hasText("Непроверено"))).assertIsDisplayed()
    }

    private fun signIn(email: String, password: String, shown: String) {
        compose.signInOnScreen(email, password)
        compose.waitForText(shown)
    }

    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    private fun back() {
        // Back goes through the activity's dispatcher, and settle lets the UI redraw before the
        // next check.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.settle(300)
    }

}
