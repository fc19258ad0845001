/*
 * Pins how NativeAssistantIntentParser.parse turns one JSON object into a NativeAssistantIntent.
 * Each test passes literal payloads through the parse helper and compares the result with the
 * expected intent by equality. The cases cover where the intent is read from (a nested "intent"
 * object or the top level) and types that map to a fixed intent whatever extra fields come along.
 * They also cover types whose fields are copied into the intent, paired types whose name sets a
 * boolean, and the fallback for types the parser does not know.
 */
package com.evvinex.diary

import com.evvinex.diary.model.native_.NativeAssistantIntent
import com.evvinex.diary.model.native_.NativeAssistantIntentParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the server's assistant answer becomes the intent the app acts on. */
@RunWith(RobolectricTestRunner::class)
class NativeAssistantIntentParserTest {
    /**
     * The string is wrapped in JSONObject first, so every case must be valid JSON; a malformed
     * literal fails here, before the parser runs.
     */
    private fun parse(json: String) = NativeAssistantIntentParser.parse(JSONObject(json))

    @Test fun wrappedAndFlatPayloadsParseAlike() {
        val expected = NativeAssistantIntent.Navigate("homework")
        // The top-level "type": "theme" has no effect here: when an "intent" object is present its
        // own type wins, so both payloads give the same Navigate.
        assertEquals(expected, parse("""{"intent": {"type": "navigate", "section": "homework"}, "type": "theme"}"""))
        assertEquals(expected, parse("""{"type": "navigate", "section": "homework"}"""))
    }

    @Test fun openTypesNavigateToFixedSections() {
        // The "section": "x" shows that lesson_open ignores any section it is sent and always maps
        // to lesson_add.
        assertEquals(NativeAssistantIntent.Navigate("lesson_add"), parse("""{"type": "lesson_open", "section": "x"}"""))
        assertEquals(NativeAssistantIntent.Navigate("account"), parse("""{"type": "account_open"}"""))
        assertEquals(NativeAssistantIntent.Theme("dark"), parse("""{"type": "theme", "theme": "dark"}"""))
    }

    @Test fun studentAndLessonTypesCarryTheirFields() {
        assertEquals(NativeAssistantIntent.AddStudent("Коля", "k@e.ru"), parse("""{"type": "student_add", "name": "Коля", "email": "k@e.ru"}"""))
        assertEquals(NativeAssistantIntent.DeleteStudent("Петя"), parse("""{"type": "student_delete", "target": "Петя"}"""))
        assertEquals(
            NativeAssistantIntent.AddLesson("Маша", "Grammar", "2024-03-10", "упр. 5", "стр. 12", "https://g.example"),
            parse("""{"type": "lesson_add", "target": "Маша", "book": "Grammar", "dateText": "2024-03-10",
                      "homework": "упр. 5", "stop": "стр. 12", "gameLinks": "https://g.example"}"""),
        )
        // count arrives as a JSON number and must come out as the Int 8.
        assertEquals(
            NativeAssistantIntent.AddSubscription("Маша", 8, "завтра", "пакет"),
            parse("""{"type": "subscription_add", "target": "Маша", "count": 8, "dateText": "завтра", "note": "пакет"}"""),
        )
    }

    @Test fun pairedTypesSetTheirFlagFromTheType() {
        assertEquals(
            NativeAssistantIntent.SocialLink("Маша", "vk", "student", "https://vk.com/m", clear = false),
            parse("""{"type": "student_social_set", "target": "Маша", "provider": "vk", "link": "https://vk.com/m"}"""),
        )
        // No link is sent, so the cleared SocialLink carries an empty string; clear follows the
        // _clear suffix of the type, since no field in the payload says so.
        assertEquals(
            NativeAssistantIntent.SocialLink("Маша", "ok", "parent", "", clear = true),
            parse("""{"type": "student_social_clear", "target": "Маша", "provider": "ok", "audience": "parent"}"""),
        )
        assertEquals(NativeAssistantIntent.ToggleSubscription("Петя", true), parse("""{"type": "subscription_enable", "target": "Петя"}"""))
        assertEquals(NativeAssistantIntent.ToggleSubscription("Петя", false), parse("""{"type": "subscription_disable", "target": "Петя"}"""))
    }

    /**
     * The normalizedText value is kept and command is dropped, so the intent holds only the
     * normalized phrase.
     */
    @Test fun legacyScheduleKeepsTheNormalizedCommand() {
        assertEquals(
            NativeAssistantIntent.LegacySchedule("перенеси занятие"),
            parse("""{"type": "legacy_schedule", "normalizedText": "перенеси занятие", "command": "x"}"""),
        )
    }

    @Test fun unknownTypesAreUnsupportedWithTheReplyOrTheBuiltInMessage() {
        assertEquals(NativeAssistantIntent.Unsupported("Не понял"), parse("""{"intent": {"type": "fly", "reply": "Не понял"}}"""))
        val builtIn = NativeAssistantIntent.Unsupported("Команда пока не поддерживается в приложении.")
        // A whitespace-only reply counts as missing, and so does an empty reply with no type at
        // all; both give the built-in message instead.
        assertEquals(builtIn, parse("""{"type": "fly", "reply": "  "}"""))
        assertEquals(builtIn, parse("""{"reply": ""}"""))
    }
}
