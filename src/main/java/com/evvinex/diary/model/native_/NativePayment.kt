/*
 * Immutable value holding a student's lesson price and this month's received amount as Longs.
 */
package com.evvinex.diary.model.native_

data class NativePayment(
    val studentId: String,
    val studentName: String,
    val lessonPrice: Long,
    val receivedThisMonth: Long,
)
