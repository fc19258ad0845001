package com.evvinex.diary

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here, Robolectric, as a person would use it:
 * `mvn test -Dtest=RunApp -Drun.steps="type:Логин или e-mail=teacher@example.com;type:Пароль=teacher123;click:Войти;wait:3"`.
 * Steps: click:TEXT (or a content description), type:LABEL=VALUE, scroll:TEXT, wait:SECONDS, back,
 * open:URI, pick:PATH, say:TEXT; TEXT#N picks the N-th match as printed (#-1 the last), and while a
 * dialog is open only the dialog is searched. -Drun.qualifiers sets the screen (e.g. w900dp-h600dp).
 * After the start and each step it prints the texts on screen, the intents the app started and the
 * notifications it posted; with -Drobolectric.graphicsMode=NATIVE it also saves target/run-N.png.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val application get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val printedNotifications = mutableSetOf<Notification>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                // A given diary.baseUrl names a running server; else the replacement starts here.
                if (System.getProperty("diary.baseUrl").isNullOrBlank()) TestDiary.server
                shadowOf(application).grantPermissions(
                    Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                )
                shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
                System.getProperty("run.qualifiers")?.takeIf { it.isNotBlank() }?.let(RuntimeEnvironment::setQualifiers)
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
            "click" -> find(argument) { hasText(it) or hasContentDescription(it) }.performClick()
            "type" -> find(argument.substringBefore('=')) { hasSetTextAction() and hasText(it) }
                .performTextReplacement(argument.substringAfter('='))
            "scroll" -> {
                // A lazy list composes only what is near its view, so it brings the first match in.
                val wanted = scope() and hasText(argument.numbered().first)
                if (compose.onAllNodes(wanted).fetchSemanticsNodes().isEmpty()) {
                    compose.onAllNodes(scope() and hasScrollToNodeAction()).onFirst().performScrollToNode(wanted)
                }
                // The card or row that holds it comes in whole if it fits, then the control itself.
                val node = find(argument, ::hasText).fetchSemanticsNode()
                val item = generateSequence(node) { it.parent }.firstOrNull { it.parent?.config?.contains(SemanticsActions.ScrollBy) == true }
                listOfNotNull(item, node).forEach { shown ->
                    compose.onNode(SemanticsMatcher("node ${shown.id}") { it.id == shown.id }).performScrollTo()
                }
            }
            "wait" -> compose.settle((argument.toDouble() * 1000).toLong())
            "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "open" -> compose.openUri(argument)
            "pick" -> compose.pickFile(File(argument).absoluteFile)
            "say" -> speak(argument)
            else -> error("unknown step: $step")
        }
    }

    /** While a dialog is open, only its nodes count, as on a phone. */
    private fun scope(): SemanticsMatcher =
        if (compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) SemanticsMatcher("anywhere") { true }
        else hasAnyAncestor(isDialog())

    /** TEXT, or TEXT#N for the N-th match in the printed order (#-1 the last). */
    private fun find(argument: String, matcher: (String) -> SemanticsMatcher): SemanticsNodeInteraction {
        val (text, number) = argument.numbered()
        val wanted = scope() and matcher(text)
        return when {
            number == null -> compose.onNode(wanted)
            number < 0 -> compose.onAllNodes(wanted).onLast()
            else -> compose.onAllNodes(wanted)[number - 1]
        }
    }

    private fun String.numbered(): Pair<String, Int?> =
        substringAfterLast('#', "").toIntOrNull()?.let { substringBeforeLast('#') to it } ?: (this to null)

    private fun report(number: Int, step: String) {
        println("== $number $step")
        compose.screenTexts().forEach { println("   $it") }
        generateSequence { shadowOf(application).nextStartedActivity }.forEach { println("   -> intent ${it.action} ${it.dataString ?: it}") }
        shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.filter(printedNotifications::add).forEach {
            println("   -> notification ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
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
