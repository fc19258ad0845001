/*
 * Immutable per-student snapshot of subscription state: an enabled flag plus purchased lesson
 * count.
 */
package com.evvinex.diary.model.native_

data class NativeSubscription(
    val studentId: String,
    val studentName: String,
    val enabled: Boolean,
    val purchasedLessons: Int,
)
