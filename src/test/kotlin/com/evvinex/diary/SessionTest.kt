/*
 * Drives a signed-in teacher through MainActivity against the local diary server. It checks
 * refresh failure and recovery, session expiry, sign-out that survives recreation, outgoing links,
 * the pending-reschedule notification, and the in-app update with a matching and a mismatched
 * checksum. The rule chain fixes the set-up order: DiaryRule runs outermost so the server and the
 * teacher's session exist, then notification permission is granted, and only then does the compose
 * rule launch the activity. Several tests change the server mid-run through diary.server. Started
 * intents are read from the Robolectric application shadow, which queues them.
 */
package com.evvinex.diary

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A signed-in teacher's session: refresh and its failures, sign-out, links, notifications and the app update. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val diary = DiaryRule(TEACHER, TEACHER_PASSWORD)
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Grants POST_NOTIFICATIONS before the activity starts, because the chain places this rule
     * ahead of compose; the notification test depends on it.
     */
    private val notificationsAllowed = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(diary).around(notificationsAllowed).around(compose)

    private val application: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Resolved anew on each use as the one node that can scroll to a child, the screen's main
     * list; onNode fails if there is none or more than one.
     */
    private val list get() = compose.onNode(hasScrollToNodeAction())

    @Test
    fun refreshWhileServerIsDownShowsBannerAndRetryRecovers() {
        compose.waitForText("Кабинет преподавателя")
        // With the server stopped, the pull-to-refresh fails with the connection banner and the
        // teacher stays signed in.
        diary.server.stop()
        list.performTouchInput { swipeDown() }
        compose.waitForText("Не удалось обновить данные. Проверьте подключение к интернету.")

        diary.server.start()
        // Meanwhile the student asks for one more reschedule.
        asStudent("api/reschedule-requests", JSONObject().put("eventId", "e5").put("toDate", "2030-01-10").put("toTime", "10:00"))
        compose.onNode(hasText("Повторить")).performClick()
        compose.waitUntilGone("Не удалось обновить данные. Проверьте подключение к интернету.")
        // The count rises from the one pending request seeded on the server to two, so the retry
        // fetched fresh state rather than reusing the old snapshot.
        scrollUntilShown("Ожидают решения: 2")
    }

    @Test
    fun expiredSessionSignsOutOnRefresh() {
        compose.waitForText("Кабинет преподавателя")
        // Dropping the server's sessions invalidates the stored cookie, so the next refresh ends
        // on the login form.
        diary.server.forgetSessions()
        list.performTouchInput { swipeDown() }
        compose.waitForText("Логин или e-mail")
    }

    @Test
    fun signOutStaysSignedOutAfterRestart() {
        compose.waitForText("Кабинет преподавателя")
        compose.openFromMore("Аккаунт и приложение")
        list.performScrollToNode(hasText("Выйти из аккаунта"))
        compose.onNode(hasText("Выйти из аккаунта")).performClick()
        compose.waitForText("Логин или e-mail")

        // Recreation reads stored state again; the login form coming back shows that the sign-out
        // cleared the stored session and not only the screen.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Логин или e-mail")
        compose.onNodeWithText("Кабинет преподавателя").assertDoesNotExist()
    }

    @Test
    fun homeLinksOpenTelemostAndMiro() {
        compose.waitForText("Кабинет преподавателя")
        assertEquals("https://telemost.yandex.ru/j/123456", openedBy("Открыть Телемост").dataString)
        assertEquals("https://miro.com/app/board/demo=", openedBy("Открыть доску").dataString)
    }

    @Test
    fun notificationCountsPendingReschedules() {
        compose.waitForText("Кабинет преподавателя")
        val manager = shadowOf(application.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        // Polls through settle so the app's work can run, stopping at the first notification or
        // after ten seconds; single() then fails unless exactly one was posted.
        while (manager.allNotifications.isEmpty() && System.currentTimeMillis() < end) compose.settle(100)
        val text = manager.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals("Ожидают решения: 1", text)
    }

    @Test
    fun updateWithRightChecksumOpensInstaller() {
        // Allowing unknown-source installs beforehand lets the app go straight to the installer
        // rather than to the settings screen for that permission.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        compose.waitForText("Кабинет преподавателя")
        compose.openFromMore("Аккаунт и приложение")
        list.performScrollToNode(hasText("Скачать обновление"))
        compose.onNodeWithText("Доступна версия 1.0.2").assertExists()
        compose.onNode(hasText("Скачать обновление")).performClick()
        scrollUntilShown("Обновление загружено. Открываю установку.")

        val installer = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The downloaded package is handed over as a content URI with the package-archive type.
        assertEquals("content", installer.data?.scheme)
    }

    @Test
    fun updateWithWrongChecksumIsRejected() {
        diary.server.setUpdateSha256("00")
        // The activity starts again after the server has been given a checksum that cannot match
        // the file.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Кабинет преподавателя")
        compose.openFromMore("Аккаунт и приложение")
        list.performScrollToNode(hasText("Скачать обновление"))
        compose.onNode(hasText("Скачать обновление")).performClick()
        scrollUntilShown("Файл обновления повреждён или не прошёл проверку.")
        // The loop drains the whole queue, so the check covers every intent the app started: none
        // may be the installer or the unknown-sources settings screen.
        assertNull(generateSequence { shadowOf(application).nextStartedActivity }.firstOrNull {
            it.type == "application/vnd.android.package-archive" || it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
        })
    }

    private fun openedBy(button: String): Intent {
        list.performScrollToNode(hasText(button))
        // Drains intents started earlier, so the next one read is the one this click caused.
        generateSequence { shadowOf(application).nextStartedActivity }.count()
        compose.onNode(hasText(button)).performClick()
        compose.settle(200)
        return shadowOf(application).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    /** Waits until the list can scroll to an item with this text. */
    private fun scrollUntilShown(text: String) {
        val end = System.currentTimeMillis() + 10_000
        // performScrollToNode throws while no child matches; runCatching turns each throw into
        // another try, and the assertion ends the wait after ten seconds.
        while (runCatching { list.performScrollToNode(hasText(text)) }.isFailure) {
            assertTrue("\"$text\" not in the list", System.currentTimeMillis() < end)
            compose.settle(100)
        }
    }

    /** A call as the student, in a session of its own (the server wants no CSRF header without one). */
    private fun asStudent(path: String, body: JSONObject) {
        val login = post("api/login", JSONObject().put("email", STUDENT).put("password", STUDENT_PASSWORD), null)
        // Keeps only the name=value part of each Set-Cookie header and joins the parts with "; ",
        // as a Cookie request header expects, so attributes such as Path are dropped.
        val session = login.headerFields["Set-Cookie"].orEmpty().joinToString("; ") { it.substringBefore(';') }
        assertEquals(200, post(path, body, session).responseCode)
    }

    private fun post(path: String, body: JSONObject, cookie: String?): HttpURLConnection =
        (URL(diary.server.baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            cookie?.let { setRequestProperty("Cookie", it) }
            outputStream.use { it.write(body.toString().toByteArray()) }
            responseCode
        }
}
