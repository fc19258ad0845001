/*
 * Immutable value for one homework entry; data class equality compares every listed field.
 */
package com.evvinex.diary.model.native_

data class NativeHomeworkItem(
    val id: String,
    val studentName: String,
    val lessonDate: String,
    val bookName: String,
    val text: String,
    val updatedAt: Long,
    val isChecked: Boolean,
    val attachmentCount: Int,
)
