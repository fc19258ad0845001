package com.evvinex.diary.ui.native_

/**
 * What the homework screen needs of a submission beyond NativeHomeworkItem: its lesson and the
 * teacher's feedback text.
 */
data class NativeHomeworkMeta(
    val id: String,
    val lessonId: String,
    val feedbackText: String,
)
