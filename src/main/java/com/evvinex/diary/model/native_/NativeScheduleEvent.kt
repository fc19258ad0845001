/*
 * Immutable value for one event: local date and time strings alongside a UTC start string and a
 * duration in minutes.
 */
package com.evvinex.diary.model.native_

data class NativeScheduleEvent(
    val id: String,
    val date: String,
    val time: String,
    val startsAtUtc: String,
    val sourceTimeZone: String,
    val durationMinutes: Int,
    val title: String,
    val note: String,
    val studentNames: List<String>,
    val status: String,
)
