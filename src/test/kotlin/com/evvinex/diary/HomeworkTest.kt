/*
 * Drives homework flows through MainActivity, then reads the test server's stored submissions to
 * confirm what the app sent. In the student test the answer is typed and a temp file is attached
 * by answering the file picker. After sending, the server must hold that text and file name for
 * lesson l1. In the teacher test Masha's hw1 is commented on, marked checked and deleted. Each
 * step waits for its snackbar to appear and vanish before the next scroll, and each result is
 * confirmed on the server.
 */
package com.evvinex.diary

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Homework: a student hands in text and a file; a teacher comments, marks it checked and deletes it. */
@RunWith(RobolectricTestRunner::class)
class HomeworkTest {
    private val diary = DiaryRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    @Test
    fun studentHandsInTextAndAFile() {
        openHomework(STUDENT, STUDENT_PASSWORD)
        // l2 already has Masha's work (hw1); l1 has none yet.
        compose.scrollTo(hasText("Отправить работу"))
        // Per the seed, l1 has no work yet, so this button is expected to be l1's; that is why the
        // submission is later looked up by lessonId l1.
        compose.onNode(hasText("Отправить работу") and hasClickAction()).performClick()
        compose.waitForText("Сдать домашнюю работу")
        val answer = "Exercises 1-3 are done."
        compose.onNode(hasSetTextAction() and hasText("Ответ")).performTextInput(answer)

        // The bullet line awaited below confirms the picked file was attached. deleteOnExit
        // removes the file when the JVM ends.
        val file = File.createTempFile("answer", ".txt").apply { writeText("1a 2b 3c"); deleteOnExit() }
        compose.onNode(hasText("Прикрепить файлы") and hasClickAction()).performClick()
        // pickFile answers the picker the attach button started, and fails if none was started.
        compose.pickFile(file)
        compose.waitForText("• ${file.name}")
        compose.onNode(hasText("Отправить") and hasClickAction()).performClick()
        compose.waitForText("Домашняя работа сохранена.")

        val sent = submission { it.getString("lessonId") == "l1" }!!
        assertEquals(answer, sent.getString("text"))
        val files = sent.getJSONArray("files")
        assertEquals(listOf(file.name), files.objects().map { it.getString("name") })
        compose.scrollTo(hasText("Файлов: 1") and hasAnySibling(hasText(answer)))
    }

    @Test
    fun teacherCommentsChecksAndDeletesAWork() {
        openHomework(TEACHER, TEACHER_PASSWORD)
        // Buttons of Masha's hw1 card, told apart by the answer beside them.
        val inCard = hasAnySibling(hasText("My family is not very big", substring = true))
        // Each call re-reads the server, so every assertion sees the state after the latest
        // action.
        fun hw1() = submission { it.getString("id") == "hw1" }

        compose.scrollTo(hasText("Комментарий преподавателя") and inCard)
        compose.onNode(hasText("Комментарий преподавателя") and hasClickAction() and inCard).performClick()
        compose.waitForText("Сохранить")
        val comment = "Хорошо, но проверь артикли."
        compose.onNode(hasSetTextAction() and hasText("Комментарий")).performTextInput(comment)
        compose.onNode(hasText("Сохранить") and hasClickAction()).performClick()
        snackbar("Комментарий сохранён.")
        assertEquals(comment, hw1()!!.getJSONObject("feedback").getString("text"))
        compose.scrollTo(hasText(comment))

        compose.scrollTo(hasText("Отметить проверенной") and inCard)
        compose.onNode(hasText("Отметить проверенной") and inCard).performClick()
        snackbar("Работа отмечена проверенной.")
        assertTrue(hw1()!!.getBoolean("isChecked"))

        compose.scrollTo(hasText("Удалить") and inCard)
        compose.onNode(hasText("Удалить") and inCard).performClick()
        compose.waitForText("Удалить домашнюю работу?")
        // Both the card and the dialog show "Удалить"; requiring a dialog ancestor presses the
        // confirm button.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Домашняя работа удалена.")
        // After the delete, no submission with id hw1 remains on the server, and the card's answer
        // text is gone from screen.
        assertNull(hw1())
        compose.onNode(hasText("My family is not very big", substring = true)).assertDoesNotExist()
    }

    /** Waits for the action's snackbar and for it to go, as it covers the bottom of the list meanwhile. */
    private fun snackbar(message: String) {
        compose.waitForText(message)
        compose.waitUntilGone(message)
    }

    private fun openHomework(email: String, password: String) {
        compose.signInOnScreen(email, password)
        compose.waitForText("Кабинет")
        compose.onNode(hasText("Домашки") and hasClickAction()).performClick()
        compose.waitForText("Домашние задания")
    }

    private fun submission(predicate: (JSONObject) -> Boolean): JSONObject? =
        diary.server.submissions().objects().firstOrNull(predicate)
}
