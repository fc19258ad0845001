/*
 * Builds a diary snapshot for whichever role the server reports for the current session. load
 * checks the session first, then fetches state and homework from role-specific endpoints and
 * passes both to the parser.
 */
package com.evvinex.diary.data

import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiaryParser
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeUser
import org.json.JSONObject

class NativeDiaryRepository(
    private val api: DiaryApiClient,
) {
    fun load(): NativeDiarySnapshot {
        val session = api.get("/api/session")
        // A missing authenticated field counts as false and is treated like a 401.
        if (!session.optBoolean("authenticated", false)) {
            throw DiarySessionExpiredException()
        }

        val user: NativeUser = NativeDiaryParser.parseUser(session.optJSONObject("user") ?: JSONObject())
        val state: JSONObject
        val homework: JSONObject?
        when (user.role) {
            DiaryRole.TEACHER -> {
                val envelope = api.get("/api/state")
                // Falls back to the whole response when it has no state wrapper.
                state = envelope.optJSONObject("state") ?: envelope
                homework = api.get("/api/homework")
            }
            DiaryRole.STUDENT -> {
                state = api.get("/api/student-state")
                homework = api.get("/api/homework/my")
            }
            DiaryRole.PARENT -> {
                val parent = api.get("/api/parent-state")
                state = parent
                // Parent homework comes inside the same response and is null when the field is
                // absent.
                homework = parent.optJSONObject("homework")
            }
            // An unknown role makes no further requests and parses empty state.
            DiaryRole.UNKNOWN -> {
                state = JSONObject()
                homework = null
            }
        }

        return NativeDiaryParser.parseSnapshot(user, state, homework)
    }

    fun decideReschedule(requestId: String, approve: Boolean): NativeDiarySnapshot {
        val action = if (approve) "approve" else "reject"
        // The response body is ignored, and the reload makes several further requests.
        api.post("/api/reschedule-requests/$requestId/$action")
        return load()
    }
}
