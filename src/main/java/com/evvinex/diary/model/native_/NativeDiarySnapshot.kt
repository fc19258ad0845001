/*
 * Groups a user with their students, books, schedule events, homework, subscriptions, payments and
 * reschedule requests, plus a pending reschedule count, two URLs and a server message.
 */
package com.evvinex.diary.model.native_

data class NativeDiarySnapshot(
  val user: NativeUser,
  val students: List<NativeStudent>,
  val books: List<NativeBook>,
  val scheduleEvents: List<NativeScheduleEvent>,
  val homework: List<NativeHomeworkItem>,
  val subscriptions: List<NativeSubscription>,
  val payments: List<NativePayment>,
  val rescheduleRequests: List<NativeRescheduleRequest>,
  val pendingRescheduleCount: Int,
  val miroUrl: String,
  val telemostUrl: String,
  val serverMessage: String,
)
