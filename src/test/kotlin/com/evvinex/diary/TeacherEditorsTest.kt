/*
 * Drives the running app as a teacher through Compose UI tests under Robolectric and checks every
 * edit twice: on screen, and in the server data read back through diary.server.state(). Each test
 * walks one editor through add, change and delete, with a failing save first where the form
 * validates its input. The private helpers wrap node matching: they wait for a label, then narrow
 * it to clickable nodes, to the open dialog or to the card that shows a given title, and scroll
 * before acting. The last test signs out and back in as the student to see the lesson's homework
 * arrive on the other side.
 */
package com.evvinex.diary

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The teacher's editors: students, books, subscriptions and payments, lessons. */
@RunWith(RobolectricTestRunner::class)
class TeacherEditorsTest {
    private val diary = DiaryRule(TEACHER, TEACHER_PASSWORD)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes diary the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity is closed; reversing the order would
     * start the app before diary is set up.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    @Test
    fun teacherAddsEditsAndDeletesAStudent() {
        compose.openFromMore("Ученики")
        click("Добавить ученика")
        // Saving the empty form first checks validation: the name error must appear while the
        // "Новый ученик" title is still shown, so the editor stayed open.
        click("Сохранить")
        compose.waitForText("Введите имя.")
        compose.waitForText("Новый ученик")
        field("Имя").performTextInput("Оля Новикова")
        field("E-mail").performTextInput("olya@example.com")
        click("Сохранить")
        confirmed("Ученик сохранён.")
        // single fails on zero or on two matches, so a save that added the student twice also
        // fails here; the record is kept so its id can follow the same student through the edit.
        val added = students().single { it.optString("name") == "Оля Новикова" }
        assertEquals("olya@example.com", added.optString("email"))
        shows("Оля Новикова")

        cardButton("Оля Новикова", "Изменить").performClick()
        field("Имя").performTextReplacement("Ольга Новикова")
        click("Сохранить")
        confirmed("Ученик сохранён.")
        // Looking the student up by the saved id, not by name, proves the edit changed that record
        // rather than adding a second one.
        assertEquals("Ольга Новикова", students().single { it.optString("id") == added.optString("id") }.optString("name"))

        cardButton("Ольга Новикова", "Удалить").performClick()
        // The card's Удалить only opens a confirmation; inDialog picks the same-labelled button
        // inside the dialog, not the card's own.
        inDialog("Удалить").performClick()
        confirmed("Ученик удалён.")
        // Only s1 and s2 remain, in that order, so the delete removed the new student and nothing
        // else.
        assertEquals(listOf("s1", "s2"), students().map { it.optString("id") })
    }

    @Test
    fun teacherUploadsOpensAndDeletesABook() {
        // A Cyrillic file name reaches the server as it is.
        val pdf = File.createTempFile("физика", ".pdf").apply { writeText("%PDF-1.4\n% physics\n%%EOF\n"); deleteOnExit() }
        compose.openFromMore("Учебники")
        click("Загрузить учебник")
        field("Название").performTextInput("Физика 7")
        click("Выбрать файл")
        compose.pickFile(pdf)
        compose.waitForText(pdf.name)
        click("Загрузить")
        confirmed("Учебник загружен.")
        val book = books().single { it.optString("name") == "Физика 7" }
        assertEquals(pdf.name, book.optString("fileName"))
        // The stored size must equal the local file's length, so the upload carried every byte.
        assertEquals(pdf.length(), book.optLong("size"))
        shows("Физика 7")

        cardButton("Физика 7", "Открыть").performClick()
        // Opening the book shows a message that it can't be opened inside the app while its title
        // stays on screen; Back then returns to the list.
        compose.waitForText("Материал нельзя открыть внутри приложения.")
        compose.onNode(hasText("Физика 7")).assertIsDisplayed()
        compose.onNode(hasContentDescription("Back")).performClick()

        compose.scrollTo(hasText("Физика 7"))
        cardButton("Физика 7", "Удалить").performClick()
        inDialog("Удалить").performClick()
        confirmed("Учебник удалён.")
        assertEquals(listOf("b1", "b2"), books().map { it.optString("id") })
    }

    @Test
    fun teacherAddsASubscriptionPackageAndChangesAPayment() {
        compose.openFromMore("Абонементы и оплаты")
        click("Абонемент")
        // Words instead of digits make the first save fail with the whole-number message before
        // the real value 12 is typed.
        field("Количество занятий").performTextInput("двенадцать")
        click("Сохранить")
        compose.waitForText("Количество занятий должно быть целым числом.")
        field("Количество занятий").performTextReplacement("12")
        click("Сохранить")
        confirmed("Абонемент обновлён.")
        compose.waitForText("Оплачено занятий: 20")
        val packages = diary.server.state().getJSONObject("subscriptions").getJSONObject("s1").getJSONArray("packages")
        // any() rather than single(), since the student may already hold other packages; the
        // assertion message prints the packages array when none has count 12.
        assertTrue("no package of 12: $packages", packages.objects().any { it.optInt("count") == 12 })

        cardButton("Маша Иванова", "Изменить стоимость").performClick()
        field("Цена занятия").performTextReplacement("1700")
        field("Получено в этом месяце").performTextReplacement("3400")
        click("Сохранить")
        confirmed("Оплата обновлена.")
        val payment = diary.server.state().getJSONObject("payments").getJSONObject("students").getJSONObject("s1")
        assertEquals(1700, payment.optInt("price"))
        // receivedByMonth is keyed by YearMonth.now().toString(), for example "2024-03", so the
        // amount typed in the editor lands on the current month.
        assertEquals(3400, payment.getJSONObject("receivedByMonth").optInt(YearMonth.now().toString()))
    }

    @Test
    fun lessonFromTheEditorReachesTheStudentsHomework() {
        val homework = "Выучить 20 новых слов"
        compose.waitForText("Главная")
        click("+")
        compose.waitForText("Новое занятие")
        // The student is matched as a selectable node inside the dialog, so the same name shown
        // elsewhere on the home screen is not clicked.
        compose.onNode(hasText("Маша Иванова") and isSelectable() and hasAnyAncestor(isDialog())).performClick()
        field("Домашнее задание").performTextInput(homework)
        click("Сохранить")
        confirmed("Занятие добавлено.")
        val lesson = diary.server.state().getJSONArray("lessons").objects().single { it.optString("hw") == homework }
        assertEquals("s1", lesson.optString("studentId"))
        // No date was typed, yet the stored date is today's, as LocalDate.now() in yyyy-MM-dd
        // form.
        assertEquals(LocalDate.now().toString(), lesson.optString("date"))

        // Signing out and in as the student shows that the homework the teacher saved reaches the
        // student's Домашки tab.
        compose.openFromMore("Аккаунт и приложение")
        compose.scrollTo(hasText("Выйти из аккаунта"))
        click("Выйти из аккаунта")
        compose.signInOnScreen(STUDENT, STUDENT_PASSWORD)
        compose.waitForText("Кабинет ученика")
        click("Домашки")
        shows(homework)
    }

    private fun click(text: String) {
        // Waiting for the text first lets a screen that is still loading catch up; hasClickAction
        // then skips plain text with the same words.
        compose.waitForText(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
        compose.settle(200)
    }

    /** Waits for the action's snackbar and for it to go, so it covers no button. */
    private fun confirmed(message: String) {
        compose.waitForText(message)
        compose.waitUntilGone(message)
    }

    /**
     * A field is found by its label text together with the set-text action, so plain text with the
     * same words is not matched.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** The button [label] on the list card that names [title]. */
    private fun cardButton(title: String, label: String): SemanticsNodeInteraction {
        // The button needs an ancestor with a direct child showing the title, which ties it to the
        // card holding that title when several cards carry the same button labels.
        val matcher = hasText(label) and hasClickAction() and hasAnyAncestor(hasAnyChild(hasText(title)))
        compose.scrollTo(matcher)
        return compose.onNode(matcher)
    }

    private fun shows(text: String) {
        // Scrolling first lets a row below the visible area pass assertIsDisplayed instead of
        // failing it.
        compose.scrollTo(hasText(text))
        compose.onNode(hasText(text)).assertIsDisplayed()
    }

    private fun students() = diary.server.state().getJSONArray("students").objects()

    private fun books() = diary.server.state().getJSONArray("books").objects()
}
