/*
 * Unit-tests TeacherStateEditor, whose calls each take the whole state JSON and a draft and return
 * the edited state. Every test builds a fresh state() and checks one rule of an edit: generated
 * ids, trimming, kept fields, dropped blanks or clamped negatives. The last test runs all seven
 * calls on one object and compares its text before and after, so none of them may change the
 * caller's state.
 */
package com.evvinex.diary

import com.evvinex.diary.model.native_.LessonDraft
import com.evvinex.diary.model.native_.PaymentDraft
import com.evvinex.diary.model.native_.StudentDraft
import com.evvinex.diary.model.native_.SubscriptionDraft
import com.evvinex.diary.model.native_.TeacherStateEditor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local edits the teacher's writes put back as the whole state. */
@RunWith(RobolectricTestRunner::class)
class TeacherStateEditorTest {
    /**
     * s1 carries extra fields and two links, there are two schedule events, one package and
     * payments for two months, so each edit can show what it leaves alone; there is no lessons
     * key, so addLesson must create that array.
     */
    private fun state() = JSONObject(
        """{"students": [
              {"id": "s1", "name": "Маша", "bookAccessIds": ["b1"], "note": "keep", "vkProfileUrl": "vk1", "okProfileUrl": "ok1"},
              {"id": "s2", "name": "Петя"}],
            "scheduleEvents": [{"id": "e1", "date": "2024-03-10", "time": "10:00", "status": "active"},
                               {"id": "e2", "date": "2024-03-11", "time": "10:00", "status": "active"}],
            "subscriptions": {"s1": {"enabled": false, "packages": [{"id": "p0", "count": 4}]}},
            "payments": {"students": {"s1": {"price": 800, "receivedByMonth": {"2024-02": 700, "2024-03": 1000}}}}}""",
    )

    /**
     * Ids of the array's objects in order, for checking that an edit keeps positions.
     */
    private fun JSONArray.ids() = (0 until length()).map { getJSONObject(it).getString("id") }

    @Test fun aNewStudentIsAppendedWithAnIdAndNoBookAccess() {
        // Name and email are padded with spaces and must come back trimmed; with no id the draft
        // is stored as a new student.
        val students = TeacherStateEditor.saveStudent(state(), StudentDraft(name = "  Новый  ", email = " n@e.ru ")).getJSONArray("students")
        assertEquals(3, students.length())
        val added = students.getJSONObject(2)
        assertTrue(added.getString("id").startsWith("student-"))
        assertEquals("Новый", added.getString("name"))
        assertEquals("n@e.ru", added.getString("email"))
        assertEquals(0, added.getJSONArray("bookAccessIds").length())
    }

    @Test fun anEditKeepsPositionAndUnlistedFieldsNullLinksKeepAndEmptyClears() {
        // vkProfileUrl null and okProfileUrl "" test the two meanings: null leaves the stored
        // link, an empty string overwrites it with "".
        val draft = StudentDraft(id = "s1", name = "Маша И.", vkProfileUrl = null, okProfileUrl = "")
        val students = TeacherStateEditor.saveStudent(state(), draft).getJSONArray("students")
        // The edited student stays first, and note and bookAccessIds, which this draft does not
        // set, survive the edit.
        assertEquals(listOf("s1", "s2"), students.ids())
        val edited = students.getJSONObject(0)
        assertEquals("Маша И.", edited.getString("name"))
        assertEquals("keep", edited.getString("note"))
        assertEquals("b1", edited.getJSONArray("bookAccessIds").getString(0))
        assertEquals("vk1", edited.getString("vkProfileUrl"))
        assertEquals("", edited.getString("okProfileUrl"))
    }

    @Test fun deleteStudentRemovesOnlyThatStudent() {
        val students = TeacherStateEditor.deleteStudent(state(), "s1").getJSONArray("students")
        assertEquals(listOf("s2"), students.ids())
    }

    @Test fun addLessonTrimsAndDropsBlankGameLinks() {
        // Game links hold one padded URL, one blank and one empty entry; only the trimmed URL may
        // remain.
        val draft = LessonDraft("s1", "b1", "2024-03-10", " стр. 5 ", " упр. 3 ", listOf(" https://game.example/1 ", "  ", ""))
        // The state has no lessons, so index 0 is the lesson just added.
        val lesson = TeacherStateEditor.addLesson(state(), draft).getJSONArray("lessons").getJSONObject(0)
        assertTrue(lesson.getString("id").startsWith("lesson-"))
        assertEquals("стр. 5", lesson.getString("hw"))
        assertEquals("упр. 3", lesson.getString("stop"))
        val links = lesson.getJSONArray("gameLinks")
        assertEquals(listOf("https://game.example/1"), (0 until links.length()).map(links::getString))
    }

    @Test fun cancelScheduleEventOnlyChangesTheStatus() {
        val before = state().getJSONArray("scheduleEvents")
        val events = TeacherStateEditor.cancelScheduleEvent(state(), "e1").getJSONArray("scheduleEvents")
        // The expected event is the stored one with only status changed; comparing serialized text
        // checks every other field, and the second event must serialize exactly as before.
        val expected = JSONObject(before.getJSONObject(0).toString()).put("status", "cancelled")
        assertEquals(expected.toString(), events.getJSONObject(0).toString())
        assertEquals(before.getJSONObject(1).toString(), events.getJSONObject(1).toString())
    }

    @Test fun subscriptionPackagesAccumulateOnlyForAPositiveCount() {
        val added = TeacherStateEditor.updateSubscription(state(), SubscriptionDraft("s1", true, 8, "2024-03-10", " пакет "))
        // Enabling with count 8 appends a package after the single p0 entry; disabling with count
        // 0 adds none, so 2 packages remain, the second with 8 and the trimmed note.
        val disabled = TeacherStateEditor.updateSubscription(added, SubscriptionDraft("s1", false, 0))
        val subscription = disabled.getJSONObject("subscriptions").getJSONObject("s1")
        assertEquals(false, subscription.getBoolean("enabled"))
        val packages = subscription.getJSONArray("packages")
        assertEquals(2, packages.length())
        assertEquals(8, packages.getJSONObject(1).getInt("count"))
        assertEquals("пакет", packages.getJSONObject(1).getString("note"))
    }

    @Test fun paymentClampsNegativesAndReplacesTheMonth() {
        // A price of -500 is stored as 0, and 300 replaces March's 1000 instead of adding to it,
        // while February's 700 is untouched.
        val updated = TeacherStateEditor.updatePayment(state(), PaymentDraft("s1", "2024-03", -500, 300))
        val s1 = updated.getJSONObject("payments").getJSONObject("students").getJSONObject("s1")
        assertEquals(0L, s1.getLong("price"))
        assertEquals(300L, s1.getJSONObject("receivedByMonth").getLong("2024-03"))
        assertEquals(700L, s1.getJSONObject("receivedByMonth").getLong("2024-02"))
        // s2 has no payment entry, so one is created, and its received amount of -1 becomes 0.
        val negative = TeacherStateEditor.updatePayment(updated, PaymentDraft("s2", "2024-03", 900, -1))
        assertEquals(0L, negative.getJSONObject("payments").getJSONObject("students").getJSONObject("s2").getJSONObject("receivedByMonth").getLong("2024-03"))
    }

    @Test fun theCallersStateIsNeverMutated() {
        val original = state()
        val text = original.toString()
        TeacherStateEditor.saveStudent(original, StudentDraft(id = "s1", name = "X", okProfileUrl = ""))
        TeacherStateEditor.saveStudent(original, StudentDraft(name = "Y"))
        TeacherStateEditor.deleteStudent(original, "s1")
        TeacherStateEditor.addLesson(original, LessonDraft("s1"))
        TeacherStateEditor.cancelScheduleEvent(original, "e1")
        TeacherStateEditor.updateSubscription(original, SubscriptionDraft("s1", true, 2))
        TeacherStateEditor.updatePayment(original, PaymentDraft("s1", "2024-03", 1, 1))
        assertEquals(text, original.toString())
    }
}
