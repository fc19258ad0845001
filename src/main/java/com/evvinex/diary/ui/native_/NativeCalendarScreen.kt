/*
 * Shows a month calendar of non-cancelled schedule events above a list of the selected day's
 * events, inside a refreshable page. Month, selected day and open event are remembered local
 * state. The board changes month and day, and tapping a card opens a dialog that clears the
 * selection on dismiss.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeScheduleEvent
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun CalendarScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    // Plain remember keeps these values across recompositions only, so each new composition starts
    // on today's month and date.
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var selectedEvent by remember { mutableStateOf<NativeScheduleEvent?>(null) }
    val events = snapshot.scheduleEvents.filterNot { it.status == "cancelled" }
    // Events whose date fails to parse give null here, which never equals a month or a day, so
    // they show in neither list.
    val monthEvents = events.filter { parseDate(it.date)?.let(YearMonth::from) == month }
    val dayEvents = events.filter { parseDate(it.date) == selectedDate }
    val configuration = LocalConfiguration.current
    val isCompactCalendar = configuration.screenWidthDp < 600
    val openEvent = selectedEvent
    // Any selected event draws the dialog, and its dismiss callback sets the selection back to
    // null.
    if (openEvent != null) {
        EventDialog(openEvent, language, { selectedEvent = null })
    }
    RefreshablePage(state, language, onRefresh, modifier) {
        item {
            // The month callbacks update month before selectedDate, so the new month's first day
            // is chosen, e.g. 15 March goes to 1 February.
            CalendarMonthBoard(
                month = month,
                events = monthEvents,
                selectedDate = selectedDate,
                language = language,
                onPreviousMonth = {
                    month = month.minusMonths(1)
                    selectedDate = month.atDay(1)
                },
                onNextMonth = {
                    month = month.plusMonths(1)
                    selectedDate = month.atDay(1)
                },
                onSelectDate = { selectedDate = it },
                compact = isCompactCalendar,
            )
        }
        item {
            SectionHeader(formatDate(selectedDate, language), dayEvents.size.toString())
        }
        if (dayEvents.isEmpty()) {
            item { EmptyCard(tr(language, "На этот день занятий нет.", "An diesem Tag gibt es keine Stunden.")) }
        } else {
            // The key joins id and time, so one id at two times of the same day gives two distinct
            // keys.
            items(dayEvents.size, key = { dayEvents[it].id + dayEvents[it].time }) { index ->
                val event = dayEvents[index]
                Box(Modifier.clickable { selectedEvent = event }) {
                    EventCard(event, language)
                }
            }
        }
    }
}
