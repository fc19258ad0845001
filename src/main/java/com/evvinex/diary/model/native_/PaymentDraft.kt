/*
 * Payment values for one student and month; lessonPrice and received are whole-number Long
 * amounts.
 */
package com.evvinex.diary.model.native_

data class PaymentDraft(
    val studentId: String,
    val month: String,
    val lessonPrice: Long,
    val received: Long,
)
