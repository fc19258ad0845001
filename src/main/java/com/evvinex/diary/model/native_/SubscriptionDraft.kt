/*
 * Input for updateSubscription; the date defaults to today as an ISO date string.
 */
package com.evvinex.diary.model.native_

import java.time.LocalDate

data class SubscriptionDraft(
    val studentId: String,
    val enabled: Boolean,
    val count: Int,
    val date: String = LocalDate.now().toString(),
    val note: String = "",
)
