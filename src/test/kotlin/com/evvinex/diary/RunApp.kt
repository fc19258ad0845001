package com.evvinex.diary

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Starts the app in its host here, Robolectric, as a person would use it:
 * `mvn test -Dtest=RunApp -Drun.steps="type:Логин или e-mail=teacher@example.com;type:Пароль=teacher123;click:Войти;wait:3"`.
 * Steps: click:TEXT, type:LABEL=VALUE, wait:SECONDS, back, open:URI, pick:PATH, say:TEXT. After the
 * start and each step it prints the texts on screen and the intents the app started; with
 * -Drobolectric.graphicsMode=NATIVE it also saves target/run-N.png.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                // A given diary.baseUrl names a running server; else the replacement starts here.
                if (System.getProperty("diary.baseUrl").isNullOrBlank()) TestDiary.server
                shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
                    Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                )
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun run() {
        compose.settle(2_000)
        report(0, "start")
        System.getProperty("run.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                perform(step)
                compose.settle(1_000)
                report(index + 1, step)
            }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val argument = step.substringAfter(':', "")
        when (verb) {
            "click" -> compose.onNode(hasText(argument), useUnmergedTree = false).performClick()
            "type" -> compose.onNode(hasSetTextAction() and hasText(argument.substringBefore('=')))
                .performTextReplacement(argument.substringAfter('='))
            "wait" -> compose.settle((argument.toDouble() * 1000).toLong())
            "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "open" -> compose.activityRule.scenario.onActivity {
                val launch = it.intent
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
                // ActivityScenario knows its activity by the launch intent, which the app replaced.
                it.intent = launch
            }
            "pick" -> compose.activityRule.scenario.onActivity { activity ->
                val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
                shadowOf(activity).receiveResult(
                    request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(argument).absoluteFile)),
                )
            }
            "say" -> shadowOf(checkNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()) { "nobody listens" })
                .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(argument)) })
            else -> error("unknown step: $step")
        }
    }

    private fun report(number: Int, step: String) {
        println("== $number $step")
        compose.screenTexts().forEach { println("   $it") }
        val application = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        generateSequence { application.nextStartedActivity }.forEach { println("   -> intent ${it.action} ${it.dataString ?: it}") }
        if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) {
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { window, node ->
                val view = (node.root as ViewRootForTest).view.rootView
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/run-$number-$window.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
