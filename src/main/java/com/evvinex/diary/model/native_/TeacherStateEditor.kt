/*
 * Applies teacher edits to a JSON state object without changing the caller's object. Each public
 * method first deep-copies the state through copy, creates any missing container, edits the copy
 * in place and returns it, so the caller must keep the returned object. Students and lessons live
 * in arrays and are matched by their "id" field. Subscriptions and payments live in objects keyed
 * by student id.
 */
package com.evvinex.diary.model.native_

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TeacherStateEditor {
    /**
     * The state round-trips through JSON text, so nested objects and arrays become new instances
     * and edits to the result never reach the input.
     */
    fun copy(state: JSONObject): JSONObject = JSONObject(state.toString())

    fun saveStudent(state: JSONObject, draft: StudentDraft): JSONObject {
        val result = copy(state)
        val students = result.optJSONArray("students") ?: JSONArray().also { result.put("students", it) }
        // A blank id means a new student: "" becomes "student-" plus a random UUID, which
        // indexOfId cannot find, so the record is appended.
        val id = draft.id.ifBlank { "student-${UUID.randomUUID()}" }
        val index = indexOfId(students, id)
        // An index of -1 gives null here instead of throwing, so a new record starts empty. An
        // existing record is copied, so keys the draft lacks are kept.
        val existing = students.optJSONObject(index)
        val next = existing?.let(::copy) ?: JSONObject()
        next
            .put("id", id)
            .put("name", draft.name.trim())
            .put("email", draft.email.trim())
            .put("kind", draft.kind.ifBlank { "student" })
            .put("telemostLink", draft.telemostLink.trim())
        // A null link keeps whatever value the stored record already has, while an empty string
        // overwrites it.
        putOptional(next, "vkProfileUrl", draft.vkProfileUrl)
        putOptional(next, "okProfileUrl", draft.okProfileUrl)
        putOptional(next, "parentVkProfileUrl", draft.parentVkProfileUrl)
        putOptional(next, "parentOkProfileUrl", draft.parentOkProfileUrl)
        // Only records without an access list get an empty one, so existing access ids are kept.
        if (!next.has("bookAccessIds")) next.put("bookAccessIds", JSONArray())
        if (index >= 0) {
            students.put(index, next)
        } else {
            students.put(next)
        }
        return result
    }

    fun deleteStudent(state: JSONObject, studentId: String): JSONObject {
        val result = copy(state)
        // All entries with this id are dropped, not just the first, and a missing array becomes an
        // empty one.
        result.put("students", withoutId(result.optJSONArray("students"), studentId))
        return result
    }

    fun addLesson(state: JSONObject, draft: LessonDraft): JSONObject {
        val result = copy(state)
        val lessons = result.optJSONArray("lessons") ?: JSONArray().also { result.put("lessons", it) }
        lessons.put(
            JSONObject()
                .put("id", "lesson-${UUID.randomUUID()}")
                .put("studentId", draft.studentId)
                .put("bookId", draft.bookId)
                .put("date", draft.date)
                .put("hw", draft.homework.trim())
                .put("stop", draft.stoppedAt.trim())
                .put("gameLinks", JSONArray(draft.gameLinks.map(String::trim).filter(String::isNotBlank))),
        )
        return result
    }

    fun deleteLesson(state: JSONObject, lessonId: String): JSONObject {
        val result = copy(state)
        result.put("lessons", withoutId(result.optJSONArray("lessons"), lessonId))
        return result
    }

    fun cancelScheduleEvent(state: JSONObject, eventId: String): JSONObject {
        val result = copy(state)
        // When there is no events array, the fresh one is never attached, so the state comes back
        // unchanged.
        val events = result.optJSONArray("scheduleEvents") ?: JSONArray()
        // Every matching event is marked, and cancelled events stay in the list instead of being
        // removed.
        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: continue
            if (event.optString("id") == eventId) {
                event.put("status", "cancelled")
            }
        }
        return result
    }

    fun updateSubscription(state: JSONObject, draft: SubscriptionDraft): JSONObject {
        val result = copy(state)
        val subscriptions = result.optJSONObject("subscriptions") ?: JSONObject().also { result.put("subscriptions", it) }
        val subscription = subscriptions.optJSONObject(draft.studentId) ?: JSONObject().also { subscriptions.put(draft.studentId, it) }
        // The flag is always written, but a package is added only for a positive count, so a count
        // of zero or less just sets the flag.
        subscription.put("enabled", draft.enabled)
        if (draft.count > 0) {
            val packages = subscription.optJSONArray("packages") ?: JSONArray().also { subscription.put("packages", it) }
            packages.put(
                JSONObject()
                    .put("id", "package-${UUID.randomUUID()}")
                    .put("date", draft.date)
                    .put("count", draft.count)
                    .put("note", draft.note.trim()),
            )
        }
        return result
    }

    fun updatePayment(state: JSONObject, draft: PaymentDraft): JSONObject {
        val result = copy(state)
        val payments = result.optJSONObject("payments") ?: JSONObject().also { result.put("payments", it) }
        val students = payments.optJSONObject("students") ?: JSONObject().also { payments.put("students", it) }
        val student = students.optJSONObject(draft.studentId) ?: JSONObject().also { students.put(draft.studentId, it) }
        // Negative amounts are stored as zero, so a price of -50 becomes 0.
        student.put("price", draft.lessonPrice.coerceAtLeast(0))
        val receivedByMonth = student.optJSONObject("receivedByMonth") ?: JSONObject().also { student.put("receivedByMonth", it) }
        // Writing the same month again replaces its amount instead of adding to it.
        receivedByMonth.put(draft.month, draft.received.coerceAtLeast(0))
        return result
    }

    private fun putOptional(target: JSONObject, key: String, raw: String?) {
        // Only non-null input is trimmed and stored; when raw is null, the key stays absent or
        // keeps its value.
        if (raw != null) target.put(key, raw.trim())
    }

    private fun withoutId(array: JSONArray?, id: String): JSONArray {
        val result = JSONArray()
        if (array == null) return result
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            // Entries that are not JSON objects are kept, since they have no id to compare.
            if (item == null || item.optString("id") != id) {
                result.put(array.opt(index))
            }
        }
        return result
    }

    private fun indexOfId(array: JSONArray, id: String): Int {
        for (index in 0 until array.length()) {
            // The first match is returned, so with duplicate ids only the earliest entry is
            // replaced.
            if (array.optJSONObject(index)?.optString("id") == id) return index
        }
        return -1
    }
}
