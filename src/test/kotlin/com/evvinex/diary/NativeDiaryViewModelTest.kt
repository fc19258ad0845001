package com.evvinex.diary

import android.os.Looper
import com.evvinex.diary.data.DiaryApiClient
import com.evvinex.diary.data.NativeDiaryRepository
import com.evvinex.diary.ui.native_.NativeDiaryUiState
import com.evvinex.diary.ui.native_.NativeDiaryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Only the newest request writes the screen state, and one write runs at a time. */
@RunWith(RobolectricTestRunner::class)
class NativeDiaryViewModelTest {
    @get:Rule val diary = DiaryRule(TEACHER, TEACHER_PASSWORD)

    /**
     * Results come back through the paused main looper: runs it (in real time, since the work runs
     * on background threads) until the condition holds. Threads of earlier tests may post too, so
     * an idle looper alone says nothing.
     */
    private fun runLooperUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun loaded() = NativeDiaryViewModel(NativeDiaryRepository(DiaryApiClient())).also {
        assertTrue(runLooperUntil { it.uiState.snapshot != null })
    }

    @Test fun aResultArrivingAfterResetIsDropped() {
        val model = loaded()
        model.refresh()
        model.reset()
        // The local server answers within milliseconds; the dropped result never shows.
        assertFalse(runLooperUntil(2_000) { model.uiState != NativeDiaryUiState() })
    }

    @Test fun anAssistantReloadArrivingAfterResetIsDropped() {
        val model = loaded()
        model.runAssistant("добавь ученика Оля Новикова olya@example.com")
        // The looper stays paused until the change has reached the server and the command's own
        // result is back; the reset then comes before anything of the command is written.
        val end = System.currentTimeMillis() + 10_000
        while (diary.server.state().getJSONArray("students").objects().none { it.optString("name") == "Оля Новикова" }) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        model.reset()
        assertFalse(runLooperUntil(2_000) { model.uiState != NativeDiaryUiState() })
    }

    @Test fun aFailedActionDuringARefreshLeavesRefreshesWorking() {
        val model = loaded()
        model.refresh()
        model.deleteHomework("removed-elsewhere")
        assertTrue(runLooperUntil { model.uiState.pendingActionId == null })
        assertNotNull(model.uiState.errorMessage)
        assertFalse(model.uiState.isRefreshing)
        model.refresh()
        assertTrue(runLooperUntil { model.uiState.errorMessage == null && !model.uiState.isRefreshing })
    }

    @Test fun aSecondActionWhileOneIsPendingIsIgnored() {
        val model = loaded()
        model.cancelEvent("e1")
        model.deleteStudent("s1")
        model.refresh() // not forced: skipped while the action runs
        assertEquals("event-cancel-e1", model.uiState.pendingActionId)
        assertFalse(model.uiState.isRefreshing)
        assertTrue(runLooperUntil { model.uiState.pendingActionId == null })
        assertEquals("Занятие отменено.", model.uiState.actionMessage)
        val state = diary.server.state()
        val events = state.getJSONArray("scheduleEvents")
        val e1 = events.objects().single { it.getString("id") == "e1" }
        assertEquals("cancelled", e1.getString("status"))
        val students = state.getJSONArray("students")
        assertEquals(listOf("s1", "s2"), students.objects().map { it.getString("id") })
    }
}
