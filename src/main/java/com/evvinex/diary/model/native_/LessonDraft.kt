package com.evvinex.diary.model.native_

import java.time.LocalDate

/**
 * In-memory draft of a single lesson: date, book, homework, stopped-at
 * and game links. The date defaults to today in ISO format.
 */
data class LessonDraft(
    val studentId: String,
    val bookId: String = "",
    val date: String = LocalDate.now().toString(),
    val homework: String = "",
    val stoppedAt: String = "",
    val gameLinks: List<String> = emptyList(),
)
