/*
 * Renders a diary calendar page: a month board, the events of the chosen day and, for teachers,
 * the open reschedule requests. All data is read from the snapshot, and every action is passed out
 * through the callbacks. The screen keeps its own state for the shown month, the chosen date and
 * which dialog is open. Each dialog is shown while its nullable state holds an event, and
 * dismissing or confirming it sets that state back to null. All action buttons are disabled while
 * state.pendingActionId is non-null.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeRescheduleRequest
import com.evvinex.diary.model.native_.NativeScheduleEvent
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun V1CalendarScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onCancelEvent: (String) -> Unit,
    onRequestReschedule: (String, String, String, String) -> Unit,
    onDecideReschedule: (String, Boolean) -> Unit,
    modifier: Modifier,
) {
    // The month and the date both start from today, so the board opens on the current month with
    // today selected.
    val visibleMonth = remember { mutableStateOf(YearMonth.now()) }
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    val detailEvent = remember { mutableStateOf<NativeScheduleEvent?>(null) }
    val rescheduleEvent = remember { mutableStateOf<NativeScheduleEvent?>(null) }
    val cancelEvent = remember { mutableStateOf<NativeScheduleEvent?>(null) }
    val role = snapshot.user.role
    // Cancelled events are dropped once here, so neither the month board nor the day list shows
    // them; the status must match the string exactly.
    val activeEvents = snapshot.scheduleEvents.filter { it.status != "cancelled" }
    val monthEvents = activeEvents.filter {
        // Events whose date parseDate cannot read give null, which never equals a YearMonth, so
        // they are left out of the month.
        parseDate(it.date)?.let(YearMonth::from) == visibleMonth.value
    }
    val dayEvents = activeEvents.filter { parseDate(it.date) == selectedDate.value }
    // A width under 600 dp counts as compact, so a 411 dp phone is compact and an 800 dp tablet is
    // not.
    val isCompact = LocalConfiguration.current.screenWidthDp < 600
    val pendingRequests = snapshot.rescheduleRequests.filter { it.status == "pending" }

    // The dialogs come before the page, and each one is composed only while its state variable
    // holds an event.
    detailEvent.value?.let { event ->
        EventDialog(
            event = event,
            language = language,
            onDismiss = { detailEvent.value = null },
        )
    }
    // The submit handler forwards the event id with the new date, start time and end time, then
    // closes the dialog at once without waiting for the result.
    rescheduleEvent.value?.let { event ->
        RescheduleDialog(
            event = event,
            language = language,
            isSaving = state.pendingActionId != null,
            onDismiss = { rescheduleEvent.value = null },
            onSubmit = { date, time, endTime ->
                onRequestReschedule(event.id, date, time, endTime)
                rescheduleEvent.value = null
            },
        )
    }
    // The confirm dialog repeats the event's formatted date and time as its body, so the teacher
    // sees which lesson will be cancelled.
    cancelEvent.value?.let { event ->
        ConfirmActionDialog(
            title = tr(language, "Отменить занятие?", "Stunde absagen?"),
            body = formatEventDateTime(event, language),
            confirmText = tr(language, "Отменить занятие", "Stunde absagen"),
            busy = state.pendingActionId != null,
            onDismiss = { cancelEvent.value = null },
            onConfirm = {
                onCancelEvent(event.id)
                cancelEvent.value = null
            },
        )
    }

    RefreshablePage(state, language, onRefresh, modifier) {
        // The request section appears only for a teacher with at least one pending request, and
        // its header shows how many there are.
        if (role == DiaryRole.TEACHER && pendingRequests.isNotEmpty()) {
            item {
                SectionHeader(
                    tr(language, "Запросы на перенос", "Verschiebungsanfragen"),
                    pendingRequests.size.toString(),
                )
            }
            // The "request-" prefix keeps these keys apart from the "event-" keys further down in
            // the same lazy list.
            items(pendingRequests.size, key = { "request-${pendingRequests[it].id}" }) { index ->
                RescheduleRequestCard(
                    request = pendingRequests[index],
                    language = language,
                    isSaving = state.pendingActionId != null,
                    onDecideReschedule = onDecideReschedule,
                )
            }
        }
        item {
            CalendarMonthBoard(
                month = visibleMonth.value,
                events = monthEvents,
                selectedDate = selectedDate.value,
                language = language,
                onPreviousMonth = {
                    visibleMonth.value = visibleMonth.value.minusMonths(1)
                    selectedDate.value = visibleMonth.value.atDay(1)
                },
                onNextMonth = {
                    visibleMonth.value = visibleMonth.value.plusMonths(1)
                    selectedDate.value = visibleMonth.value.atDay(1)
                },
                onSelectDate = { selectedDate.value = it },
                compact = isCompact,
            )
        }
        item {
            // The header shows the selected date with the number of active events on that day.
            SectionHeader(formatDate(selectedDate.value, language), dayEvents.size.toString())
        }
        if (dayEvents.isEmpty()) {
            item {
                EmptyCard(tr(language, "На этот день занятий нет.", "An diesem Tag gibt es keine Stunden."))
            }
        } else {
            // The key joins the event id with its time, so two entries that share an id on this
            // day still get different keys when their times differ.
            items(dayEvents.size, key = { "event-${dayEvents[it].id}-${dayEvents[it].time}" }) { index ->
                val event = dayEvents[index]
                DiaryCard {
                    // Tapping the card body opens the read-only detail dialog, while the buttons
                    // below handle the role-specific actions.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { detailEvent.value = event },
                    ) {
                        EventCardContent(event, language)
                    }
                    // Teachers get a cancel button that opens a confirmation first, students get a
                    // reschedule request, and any other role gets no button.
                    when (role) {
                        DiaryRole.TEACHER -> {
                            OutlinedButton(
                                onClick = { cancelEvent.value = event },
                                enabled = state.pendingActionId == null,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(tr(language, "Отменить", "Absagen"))
                            }
                        }
                        DiaryRole.STUDENT -> {
                            Button(
                                onClick = { rescheduleEvent.value = event },
                                enabled = state.pendingActionId == null,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(tr(language, "Запросить перенос", "Verschiebung anfragen"))
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }
    }
}

@Composable
private fun EventCardContent(event: NativeScheduleEvent, language: String) {
    Text(formatEventDateTime(event, language), style = MaterialTheme.typography.titleMedium)
    Text(
        text = event.studentNames.joinToString(", ").ifBlank { event.title },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (event.note.isNotBlank()) {
        Text(event.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun RescheduleRequestCard(
    request: NativeRescheduleRequest,
    language: String,
    isSaving: Boolean,
    onDecideReschedule: (String, Boolean) -> Unit,
) {
    DiaryCard {
        Text(request.studentName, style = MaterialTheme.typography.titleMedium)
        // The old and new slots are shown as the raw date and time strings from the request,
        // without any formatting.
        Text(
            "${request.fromDate} ${request.fromTime} → ${request.toDate} ${request.toTime}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (request.note.isNotBlank()) {
            Text(request.note)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Rejecting calls onDecideReschedule with false and approving calls it with true; both
            // buttons share the row equally through weight(1f).
            OutlinedButton(
                onClick = { onDecideReschedule(request.id, false) },
                enabled = !isSaving,
                modifier = Modifier.weight(1f),
            ) {
                Text(tr(language, "Отклонить", "Ablehnen"))
            }
            Button(
                onClick = { onDecideReschedule(request.id, true) },
                enabled = !isSaving,
                modifier = Modifier.weight(1f),
            ) {
                Text(tr(language, "Одобрить", "Bestätigen"))
            }
        }
    }
}
