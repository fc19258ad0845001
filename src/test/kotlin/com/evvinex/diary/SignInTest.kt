/*
 * Checks each way into the diary from a cold start with no one signed in: a stored session, a
 * password with and without a second factor, VK ID and the OK browser round trip. It also checks
 * that the language and theme choices survive activity recreation. DiaryRule is built without
 * credentials and runs outermost, so the local server exists before the compose rule launches
 * MainActivity. For the browser flows the tests act as the browser: redirectOf asks the server's
 * sign-in link for its redirect without following it, and openUri hands the result back to the
 * app. labelColor reads the colour of a laid-out label to tell the selected theme button from the
 * others.
 */
package com.evvinex.diary

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import diaryserver.DiaryServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How people get into the diary: the stored session, password (with a second factor), VK ID, OK/Mail, and the start-up choices. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Built without credentials, so the app starts signed out.
     */
    private val diary = DiaryRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(compose)

    private val application: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun startWithoutSessionShowsLogin() {
        compose.waitForText("Логин или e-mail")
        compose.onNodeWithText("Войти").assertExists()
        compose.onNodeWithText("Пароль").assertExists()
    }

    @Test
    fun storedSessionOpensDiary() {
        compose.waitForText("Логин или e-mail")
        // The rule signs in outside the UI and stores the session; after recreation the app must
        // open the diary instead of the login form it showed first.
        diary.signIn(TEACHER, TEACHER_PASSWORD)
        compose.activityRule.scenario.recreate()
        compose.waitForText("Кабинет преподавателя")
        compose.waitForText("Анна Петрова")
    }

    @Test
    fun rightPasswordOpensHome() {
        compose.signInOnScreen(TEACHER, TEACHER_PASSWORD)
        compose.waitForText("Кабинет преподавателя")
        compose.waitForText("Анна Петрова")
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        compose.signInOnScreen(TEACHER, "wrong-password")
        // The server's 401 body is {"error": "Неверный логин или пароль"}; the screen shows it as it is.
        compose.waitForText("Неверный логин или пароль")
        compose.onNodeWithText("Неверный логин или пароль").assertExists()
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun blankFieldsAskForLoginAndPassword() {
        compose.waitForText("Логин или e-mail")
        compose.onNode(hasText("Войти")).performClick()
        compose.waitForText("Введите логин и пароль")
    }

    @Test
    fun secondFactorAsksForCodeAndSignsIn() {
        compose.signInOnScreen("secure@example.com", "secure123")
        compose.waitForText("Код из приложения")
        compose.onNodeWithText("Введите код из приложения").assertExists()

        // The code is computed from the account's shared secret at run time, so it falls in the
        // server's current time window.
        compose.onNode(hasText("Код из приложения")).performTextInput(DiaryServer.totp("JBSWY3DPEHPK3PXP"))
        // The button may sit below the code field, so it is scrolled into view before the click.
        compose.onNode(hasText("Войти")).performScrollTo().performClick()
        compose.waitForText("Ирина Смирнова")
        compose.onNodeWithText("Кабинет преподавателя").assertExists()
    }

    @Test
    fun vkIdSignsInTheLinkedTeacher() {
        compose.waitForText("VK ID")
        compose.onNode(hasText("VK ID")).performClick()
        compose.waitForText("Кабинет преподавателя")
        compose.waitForText("Анна Петрова")
    }

    @Test
    fun okOpensServerLoginAndRedirectSignsIn() {
        compose.waitForText("OK")
        // Drains intents queued earlier, so the one read next is the one the OK button started.
        generateSequence { shadowOf(application).nextStartedActivity }.count()
        compose.onNode(hasText("OK")).performClick()
        compose.settle(200)

        val started = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The app sends the browser to the server's login endpoint, with client, action and
        // provider as query parameters.
        assertEquals("${diary.server.baseUrl}api/vk/login?client=android&action=login&provider=ok", started.dataString)

        // The browser follows the link; the server answers with a redirect back into the app.
        val location = redirectOf(started.dataString!!)
        // Passing the location as the message shows the actual redirect if the prefix check fails.
        assertTrue(location, location.startsWith("evvinex-diary://vk-auth?ticket="))

        compose.openUri(location)
        compose.waitForText("Кабинет ученика")
        compose.waitForText("Маша Иванова")
    }

    @Test
    fun aTicketTheAppDidNotAskForIsNotExchanged() {
        compose.waitForText("OK")
        // A redirect the browser was never sent to by this app, for example a link on a page.
        compose.openUri(redirectOf("${diary.server.baseUrl}api/vk/login?client=android&action=login&provider=ok"))
        compose.settle(1_000)
        compose.onNodeWithText("Войти").assertExists()
        compose.onNodeWithText("Кабинет ученика").assertDoesNotExist()
    }

    @Test
    fun cancelledSocialSignInShowsMessage() {
        compose.waitForText("Логин или e-mail")
        compose.openUri("evvinex-diary://vk-auth?error=cancelled")
        compose.waitForText("Социальный вход отменен.")
    }

    @Test
    fun germanIsKeptAfterRecreate() {
        compose.waitForText("Логин или e-mail")
        compose.onNode(hasText("DE")).performClick()
        compose.waitForText("Anmelden")
        compose.onNodeWithText("Passwort").assertExists()

        compose.activityRule.scenario.recreate()
        compose.waitForText("Anmelden")
        compose.onNodeWithText("Passwort").assertExists()
        compose.onNodeWithText("Войти").assertDoesNotExist()
    }

    @Test
    fun themeChoiceIsStoredAndKeptAfterRecreate() {
        compose.signInOnScreen(TEACHER, TEACHER_PASSWORD)
        compose.waitForText("Кабинет преподавателя")
        openAccount()
        // useUnmergedTree reaches the label's own text node, which the merged button node would
        // hide.
        compose.onNode(hasText("Тёмная"), useUnmergedTree = true).performClick()
        compose.settle(300)
        val preferences = application.getSharedPreferences("diary_app_preferences", Context.MODE_PRIVATE)
        assertEquals("dark", preferences.getString("theme", null))

        compose.activityRule.scenario.recreate()
        compose.waitForText("Кабинет преподавателя")
        openAccount()
        // The chosen option is the filled button: its label alone has another colour than the rest.
        assertNotEquals(labelColor("Тёмная"), labelColor("Светлая"))
        // The two unselected options share one colour, so the difference above comes from
        // selection and not from each label having a colour of its own.
        assertEquals(labelColor("Светлая"), labelColor("Синяя"))
    }

    /** Where the server's sign-in link sends the browser, as the browser would ask for it. */
    private fun redirectOf(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // With redirect following off, the 3xx answer stays in hand so its Location header can be
        // read; getHeaderField sends the request.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    private fun openAccount() {
        compose.openFromMore("Аккаунт и приложение")
        // Scrolling the list to the theme options composes them in the lazy list before the later
        // clicks and colour reads.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Синяя"))
    }

    private fun labelColor(label: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult adds the layout of the node's text to the list; single() requires
        // exactly one, and its style colour is the colour the label was laid out with.
        compose.onNode(hasText(label), useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.single().layoutInput.style.color
    }
}
