/*
 * Immutable value for a reschedule request; its dates, times and status are plain Strings, not
 * parsed types.
 */
package com.evvinex.diary.model.native_

data class NativeRescheduleRequest(
    val id: String,
    val studentName: String,
    val fromDate: String,
    val fromTime: String,
    val toDate: String,
    val toTime: String,
    val toEndTime: String,
    val title: String,
    val status: String,
    val note: String,
)
