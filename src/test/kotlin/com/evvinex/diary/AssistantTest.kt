/*
 * Signs in as the teacher, gives the assistant a command by typing or speaking, and checks both
 * the reply shown and its effect, read from diary.server.state() or from the app's saved
 * preferences. Every typed test goes through ask(), which opens the assistant and submits one
 * command.
 */
package com.evvinex.diary

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The teacher's assistant: typed and spoken commands, run through the server's intent call. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val diary = DiaryRule(TEACHER, TEACHER_PASSWORD)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes diary the outer rule, so it is set up before the compose rule launches
     * MainActivity and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    @Test
    fun commandAddsAStudent() {
        ask("добавь ученика Оля Новикова olya@example.com")
        compose.waitForText("Ученик Оля Новикова добавлен.")
        val students = diary.server.state().getJSONArray("students")
        // single() fails if no student or more than one student has that name, so a duplicate add
        // also fails the test.
        val added = students.objects().single { it.optString("name") == "Оля Новикова" }
        assertEquals("olya@example.com", added.optString("email"))
    }

    @Test
    fun commandOpensTheCalendar() {
        ask("открой календарь")
        compose.waitForText("Открываю раздел.")
        // The calendar's own section: the teacher's pending reschedule request.
        compose.waitForText("Запросы на перенос")
    }

    @Test
    fun commandSwitchesTheTheme() {
        ask("тема тёмная")
        compose.waitForText("Меняю оформление.")
        compose.settle(300)
        val preferences = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("diary_app_preferences", Context.MODE_PRIVATE)
        // The theme is expected to be persisted, not only applied: "dark" under "theme" in the
        // diary_app_preferences file.
        assertEquals("dark", preferences.getString("theme", null))
    }

    @Test
    fun commandTheServerCannotPlaceShowsItsReply() {
        ask("спой песню")
        compose.waitForText("Не понял команду: «спой песню»")
    }

    @Test
    fun spokenCommandRuns() {
        // The permission is granted through Robolectric beforehand, so the test does not depend on
        // a runtime permission answer.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openAssistant()
        val microphone = compose.onNode(hasContentDescription("Голосовая команда"))
        // The button is held from down to up and the phrase is given in between; the expected
        // replies match those of the typed calendar command.
        microphone.performTouchInput { down(center) }
        compose.waitForText("Слушаю…")
        speak("открой календарь")
        microphone.performTouchInput { up() }
        compose.waitForText("Открываю раздел.")
        compose.waitForText("Запросы на перенос")
    }

    private fun openAssistant() {
        // The assistant's button shows once the teacher's diary has loaded.
        compose.waitForText("AI")
        // hasClickAction narrows the match to the button, since the text "AI" alone could match
        // more than one node.
        compose.onNode(hasText("AI") and hasClickAction()).performClick()
        compose.waitForText("Ассистент")
    }

    private fun ask(command: String) {
        openAssistant()
        compose.onNode(hasSetTextAction() and hasText("Команда")).performTextInput(command)
        compose.onNode(hasText("Отправить") and hasClickAction()).performClick()
    }
}
