package com.evvinex.diary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.webkit.CookieManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import diaryserver.DiaryServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * One diary server replacement for the whole run. EnvironmentConfig reads diary.baseUrl once, so the
 * property is set before any app code touches it and every test talks to this one server.
 */
object TestDiary {
    val server: DiaryServer by lazy {
        DiaryServer().start().also { System.setProperty("diary.baseUrl", it.baseUrl) }
    }
}

/**
 * Outer rule of every app test: puts the server's data back to the seed and, when an account is
 * given, signs it in over HTTP and stores the session cookies as the app would, so the activity
 * starts signed in.
 */
class DiaryRule(private val email: String? = null, private val password: String? = null) : ExternalResource() {
    val server: DiaryServer get() = TestDiary.server

    override fun before() {
        server.reset()
        if (email != null && password != null) signIn(email, password)
    }

    fun signIn(email: String, password: String) {
        val connection = URL(server.baseUrl + "api/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject().put("email", email).put("password", password).toString().toByteArray()) }
        check(connection.responseCode == 200) { "sign-in of $email failed: ${connection.responseCode}" }
        connection.headerFields["Set-Cookie"].orEmpty().forEach { CookieManager.getInstance().setCookie(server.baseUrl, it) }
        connection.disconnect()
    }
}

const val TEACHER = "teacher@example.com"
const val TEACHER_PASSWORD = "teacher123"
const val STUDENT = "masha@example.com"
const val STUDENT_PASSWORD = "student123"
const val PARENT = "parent@example.com"
const val PARENT_PASSWORD = "parent123"

/** Every text and editable text on screen, dialogs included. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.texts() }

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        children.flatMap { it.texts() }

/**
 * Lets background threads (real time) and the UI (virtual time) run for a while: the app's
 * network calls run on their own threads and post back to the main looper.
 */
fun ComposeTestRule.settle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        Thread.sleep(50)
        mainClock.advanceTimeBy(50)
        waitForIdle()
    }
}

/** Waits until a node with this text (a substring) shows, failing with the screen's texts. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${screenTexts()}" }
        settle(100)
    }
}

/** Waits until no node shows this text (a substring) any more. */
fun ComposeTestRule.waitUntilGone(text: String, timeoutMillis: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" still shown" }
        settle(100)
    }
}

/** Scrolls the page's list until the node shows in full; a nudge helps when it sits in a prefetched, unplaced item. */
fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) {
    val list = onAllNodes(hasScrollToNodeAction()).onFirst()
    repeat(5) {
        list.performScrollToNode(matcher)
        settle(100)
        val node = onNode(matcher).fetchSemanticsNode()
        if (node.size.height > 0 && node.boundsInRoot.height >= node.size.height - 1) return
        list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 40f) }
    }
    onNode(matcher).assertIsDisplayed()
}

/** Opens a section from the bottom bar's "Ещё" menu. */
fun ComposeTestRule.openFromMore(section: String) {
    onNode(hasText("Ещё") and hasClickAction()).performClick()
    waitForText("Ученики")
    scrollTo(hasText(section))
    onNode(hasText(section) and hasClickAction()).performClick()
    settle(300)
}

fun AndroidComposeTestRule<*, MainActivity>.signInOnScreen(email: String, password: String) {
    // The login screen's fields, by their labels.
    waitForText("Пароль")
    onNode(hasText("Логин или e-mail")).performTextInput(email)
    onNode(hasText("Пароль")).performTextInput(password)
    onNode(hasText("Войти")).performClick()
}

/** Answers the open file picker with this file, as the person's choice. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.pickFile(file: File) = activityRule.scenario.onActivity { activity ->
    val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Hands the running activity a VIEW intent, as a browser redirect does. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.openUri(uri: String) = activityRule.scenario.onActivity {
    val launch = it.intent
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    // The app keeps the redirect as its intent; ActivityScenario knows its activity only by the
    // launch intent and would wait forever at close without it.
    it.intent = launch
}

/** The started speech recognizer's final result, as if the person had said this. */
fun speak(text: String) {
    val recognizer = checkNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()) { "no speech recognizer was started" }
    shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
}

fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

/** An activity result launcher that records what it was asked to launch. */
class Launcher<I> : ActivityResultLauncher<I>() {
    val launched = mutableListOf<I>()
    override fun launch(input: I, options: ActivityOptionsCompat?) { launched += input }
    override fun unregister() {}
    override val contract: ActivityResultContract<I, *> get() = throw UnsupportedOperationException()
}
