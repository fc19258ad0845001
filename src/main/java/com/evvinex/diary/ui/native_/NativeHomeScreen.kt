/*
 * Renders the diary home screen as one refreshable lazy list, built from a single snapshot of
 * diary data. HomeScreen rebuilds its filtered event lists from the snapshot on every composition.
 * It keeps the chosen month and day in remembered state, and the calendar or week views it calls
 * write back into that state. Approve and reject taps on reschedule cards only stage a decision;
 * the confirmation dialog is what calls onDecideReschedule. CompactWelcome and
 * RescheduleRequestCard are leaf cards that only HomeScreen feeds.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeRescheduleRequest
import com.evvinex.diary.model.native_.NativeScheduleEvent
import com.evvinex.diary.navigation.NativeDestination
import java.time.LocalDate
import java.time.YearMonth

/**
 * Screens at least 840 dp wide get two month boards and skip the welcome and metric cards;
 * narrower screens get the week agenda instead.
 */
@Composable
fun HomeScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onNavigate: (NativeDestination) -> Unit,
    onOpenExternal: (String) -> Unit,
    onDecideReschedule: (requestId: String, approve: Boolean) -> Unit,
    modifier: Modifier,
) {
    val isWide = LocalConfiguration.current.screenWidthDp >= 840
    // Only selectedDate moves on narrow screens, through the week agenda; selectedMonth changes
    // only from the month boards' previous and next actions.
    var selectedMonth by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // Only the exact status "cancelled" is dropped; any other status, including a blank one, stays
    // in every list below.
    val activeEvents = snapshot.scheduleEvents.filterNot { it.status == "cancelled" }
    // An unparseable date gives null, which never equals selectedMonth, so such events appear in
    // no month or day list.
    val monthEvents = activeEvents.filter { parseDate(it.date)?.let(YearMonth::from) == selectedMonth }
    val dayEvents = activeEvents.filter { parseDate(it.date) == selectedDate }
    // Keeps the snapshot's own order and is not sorted here, so these are the first 8 non-past
    // events as delivered, not necessarily the soonest.
    val upcoming = activeEvents.filter { eventPhase(it) != EventPhase.PAST }.take(8)
    // The section below is gated on snapshot.pendingRescheduleCount, not on this list, so the
    // header can show while this filter yields no cards.
    val pendingReschedule = snapshot.rescheduleRequests.filter { it.status == "pending" }
    // Holds the request and whether it is an approval; null means no dialog is shown.
    var pendingDecision by remember { mutableStateOf<Pair<NativeRescheduleRequest, Boolean>?>(null) }

    // The confirm button clears the staged decision before calling the callback, so the dialog
    // closes even if the callback fails; dismissing or pressing back clears it without any call.
    pendingDecision?.let { (req, approve) ->
        AlertDialog(
            onDismissRequest = { pendingDecision = null },
            title = { Text(if (approve) tr(language, "Подтвердить перенос?", "Umbuchung bestätigen?") else tr(language, "Отклонить заявку?", "Anfrage ablehnen?")) },
            text = { Text("${req.studentName}: ${req.fromDate} ${req.fromTime} → ${req.toDate} ${req.toTime}") },
            confirmButton = {
                Button(onClick = {
                    pendingDecision = null
                    onDecideReschedule(req.id, approve)
                }) { Text(if (approve) tr(language, "Одобрить", "Bestätigen") else tr(language, "Отклонить", "Ablehnen")) }
            },
            dismissButton = { TextButton(onClick = { pendingDecision = null }) { Text(tr(language, "Назад", "Zurück")) } },
        )
    }

    // The trailing lambda adds lazy-list entries with item and items, so each block below becomes
    // one or more rows in a single scrolling list.
    RefreshablePage(state, language, onRefresh, modifier) {
        if (!isWide) {
            item { CompactWelcome(snapshot, upcoming.firstOrNull(), language) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    MetricCard(upcoming.size.toString(), tr(language, "Ближайшие", "Demnächst"), Modifier.weight(1f))
                    // Counts homework whose isChecked is false.
                    MetricCard(snapshot.homework.count { !it.isChecked }.toString(), tr(language, "Непроверено", "Offen"), Modifier.weight(1f))
                }
            }
        }

        if (snapshot.pendingRescheduleCount > 0) {
            item {
                AccentCard(
                    tr(language, "Запросы переноса", "Umbuchungsanfragen"),
                    tr(language, "Ожидают решения: ${snapshot.pendingRescheduleCount}", "Warten auf Entscheidung: ${snapshot.pendingRescheduleCount}"),
                )
            }
            // Shows at most 4 requests. Keys are request ids, so duplicate ids in the snapshot
            // would make the lazy list throw. A card spins while state.pendingActionId matches its
            // id.
            items(pendingReschedule.take(4), key = { it.id }) { req ->
                RescheduleRequestCard(
                    request = req,
                    language = language,
                    busy = state.pendingActionId == req.id,
                    onApprove = { pendingDecision = req to true },
                    onReject = { pendingDecision = req to false },
                )
            }
        }

        // Shown only when a message exists and is not blank.
        state.actionMessage?.takeIf { it.isNotBlank() }?.let {
            item { AccentCard(tr(language, "Готово", "Fertig"), it) }
        }

        item {
            if (isWide) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Both boards share the month, events and selection; one is fixed at 265 dp and
                // the other fills the rest. In the month actions selectedMonth is set first, so
                // atDay(1) reads the new month: moving forward from month M selects day 1 of M+1.
                CalendarMonthBoard(
                    month = selectedMonth,
                    events = monthEvents,
                    selectedDate = selectedDate,
                    language = language,
                    onPreviousMonth = { selectedMonth = selectedMonth.minusMonths(1); selectedDate = selectedMonth.atDay(1) },
                    onNextMonth = { selectedMonth = selectedMonth.plusMonths(1); selectedDate = selectedMonth.atDay(1) },
                    onSelectDate = { selectedDate = it },
                    modifier = Modifier.width(265.dp),
                    compact = true,
                )
                CalendarMonthBoard(
                    month = selectedMonth,
                    events = monthEvents,
                    selectedDate = selectedDate,
                    language = language,
                    onPreviousMonth = { selectedMonth = selectedMonth.minusMonths(1); selectedDate = selectedMonth.atDay(1) },
                    onNextMonth = { selectedMonth = selectedMonth.plusMonths(1); selectedDate = selectedMonth.atDay(1) },
                    onSelectDate = { selectedDate = it },
                    modifier = Modifier.weight(1f),
                    compact = false,
                )
            } else {
                // Gets all active events, not the month subset, so it can show weeks that cross a
                // month boundary; week steps shift selectedDate by 7 days.
                MobileWeekAgenda(
                    events = activeEvents,
                    selectedDate = selectedDate,
                    language = language,
                    onPreviousWeek = { selectedDate = selectedDate.minusWeeks(1) },
                    onNextWeek = { selectedDate = selectedDate.plusWeeks(1) },
                    onSelectDate = { selectedDate = it },
                    onOpenCalendar = { onNavigate(NativeDestination.Calendar) },
                )
            }
        }

        // The header's action text is the number of events on the selected day, and tapping it
        // opens the full calendar.
        item {
            SectionHeader(
                title = formatDate(selectedDate, language),
                action = dayEvents.size.toString(),
                onAction = { onNavigate(NativeDestination.Calendar) },
            )
        }

        // Lists at most 5 events. Keys join id and time, so id "a" at "10:00" gives "a10:00", and
        // one event id recurring at two times stays distinct.
        if (dayEvents.isEmpty()) item {
            EmptyCard(tr(language, "На этот день занятий нет.", "An diesem Tag gibt es keine Stunden."))
        } else items(dayEvents.take(5), key = { it.id + it.time }) { EventCard(it, language) }

        // The card appears if either link is set; each button renders only for its own non-blank
        // link.
        if (snapshot.telemostUrl.isNotBlank() || snapshot.miroUrl.isNotBlank()) {
            item {
                DiaryCard {
                    Text(tr(language, "Ссылки для занятия", "Links für den Unterricht"), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    if (snapshot.telemostUrl.isNotBlank()) Button({ onOpenExternal(snapshot.telemostUrl) }, Modifier.fillMaxWidth()) {
                        Text(tr(language, "Открыть Телемост", "Telemost öffnen"))
                    }
                    if (snapshot.miroUrl.isNotBlank()) OutlinedButton({ onOpenExternal(snapshot.miroUrl) }, Modifier.fillMaxWidth()) {
                        Text(tr(language, "Открыть доску", "Tafel öffnen"))
                    }
                }
            }
        }
    }
}

/**
 * While busy, a spinner replaces both buttons, so the request cannot be approved or rejected again
 * until pendingActionId changes.
 */
@Composable
private fun RescheduleRequestCard(
    request: NativeRescheduleRequest,
    language: String,
    busy: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    DiaryCard {
        Text(request.studentName, style = MaterialTheme.typography.titleMedium)
        Text(
            "${request.fromDate} ${request.fromTime}  →  ${request.toDate} ${request.toTime}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // An empty or whitespace-only note adds no line.
        if (request.note.isNotBlank()) {
            Text(request.note, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
        if (busy) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                CircularProgressIndicator(Modifier.width(24.dp))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = onApprove, modifier = Modifier.weight(1f)) {
                    Text(tr(language, "Одобрить", "Bestätigen"))
                }
                OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) {
                    Text(tr(language, "Отклонить", "Ablehnen"))
                }
            }
        }
    }
}

/**
 * The when lists all four roles, so it yields the card's subtitle and the fallback headline for
 * every role.
 */
@Composable
private fun CompactWelcome(snapshot: NativeDiarySnapshot, nextEvent: NativeScheduleEvent?, language: String) {
    val roleTitle = when (snapshot.user.role) {
        DiaryRole.TEACHER -> tr(language, "Кабинет преподавателя", "Lehrkraftbereich")
        DiaryRole.STUDENT -> tr(language, "Кабинет ученика", "Schülerbereich")
        DiaryRole.PARENT -> tr(language, "Кабинет родителя", "Elternbereich")
        DiaryRole.UNKNOWN -> tr(language, "Электронный дневник", "Unterrichtstagebuch")
    }
    DiaryCard {
        Text(tr(language, "Сегодня", "Heute").uppercase(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(5.dp))
        // When the name is blank, the headline falls back to the role title, so the same text then
        // appears twice.
        Text(snapshot.user.fullName.ifBlank { roleTitle }, style = MaterialTheme.typography.headlineSmall)
        Text(roleTitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        nextEvent?.let {
            Spacer(Modifier.height(12.dp))
            // An unparseable event date falls back to today. Below, time.take(5) shortens
            // "09:30:00" to "09:30", and a missing or blank first student name falls back to the
            // event title.
            val date = parseDate(it.date) ?: LocalDate.now()
            // Blank parts are skipped so the pill never shows empty separators
            StatusPill(
                listOf(
                    formatDate(date, language),
                    it.time.take(5),
                    it.studentNames.firstOrNull().orEmpty().ifBlank { it.title },
                ).filter { part -> part.isNotBlank() }.joinToString(" · "),
                true,
            )
        }
    }
}
