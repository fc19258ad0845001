package com.evvinex.diary.ui.native_

/**
 * A lesson from the state's lessons, with the student's name resolved; homework and stoppedAt are
 * the lesson's "hw" and "stop".
 */
data class NativeLessonItem(
    val id: String,
    val studentId: String,
    val studentName: String,
    val bookId: String,
    val date: String,
    val homework: String,
    val stoppedAt: String,
)
