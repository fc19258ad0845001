package com.evvinex.diary

import android.os.Looper
import com.evvinex.diary.data.DiaryApiClient
import com.evvinex.diary.data.NativeDiaryRepository
import com.evvinex.diary.ui.native_.NativeDiaryUiState
import com.evvinex.diary.ui.native_.NativeDiaryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
     * Results come back through the paused main looper: waits (real time) until the background
     * work has posted its result, then runs it.
     */
    private fun awaitResult() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (looper.isIdle) {
            check(System.currentTimeMillis() < end) { "no result posted" }
            Thread.sleep(20)
        }
        looper.idle()
    }

    private fun loaded() = NativeDiaryViewModel(NativeDiaryRepository(DiaryApiClient())).also {
        awaitResult()
        assertNotNull(it.uiState.snapshot)
    }

    @Test fun aResultArrivingAfterResetIsDropped() {
        val model = loaded()
        model.refresh()
        model.reset()
        awaitResult()
        assertEquals(NativeDiaryUiState(), model.uiState)
    }

    @Test fun aSecondActionWhileOneIsPendingIsIgnored() {
        val model = loaded()
        model.cancelEvent("e1")
        model.deleteStudent("s1")
        model.refresh() // not forced: skipped while the action runs
        assertEquals("event-cancel-e1", model.uiState.pendingActionId)
        assertFalse(model.uiState.isRefreshing)
        awaitResult()
        assertEquals(null, model.uiState.pendingActionId)
        assertEquals("Занятие отменено.", model.uiState.actionMessage)
        val state = diary.server.state()
        val events = state.getJSONArray("scheduleEvents")
        val e1 = (0 until events.length()).map(events::getJSONObject).single { it.getString("id") == "e1" }
        assertEquals("cancelled", e1.getString("status"))
        val students = state.getJSONArray("students")
        assertEquals(listOf("s1", "s2"), (0 until students.length()).map { students.getJSONObject(it).getString("id") })
    }
}
