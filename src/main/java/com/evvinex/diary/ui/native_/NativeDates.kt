package com.evvinex.diary.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.model.native_.NativeScheduleEvent
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Reads the leading "yyyy-MM-dd" of the value, so "2026-12-17T10:00:00Z" gives 17 December 2026.
 * Anything that does not start with a valid ISO date gives null.
 */
fun parseDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value.trim().take(10)) }.getOrNull()

/** "09:05": how times are shown and sent. */
internal val ClockTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Accepts "10:00", "10:00:00" and the unpadded "9:30"; a blank or unreadable time gives null.
 */
internal fun parseTime(value: String): LocalTime? {
    val text = value.trim()
    if (text.isEmpty()) return null
    return runCatching { LocalTime.parse(text) }.getOrNull()
        ?: runCatching { LocalTime.parse(text, DateTimeFormatter.ofPattern("H:mm")) }.getOrNull()
}

/**
 * "Mittwoch, 17. Dezember" or "среда, 17 декабря"; the Russian month takes the genitive form that
 * "MMMM" gives in a date.
 */
fun formatDate(date: LocalDate, language: String): String {
    val pattern = if (AppLanguage.isGerman(language)) "EEEE, d. MMMM" else "EEEE, d MMMM"
    return date.format(DateTimeFormatter.ofPattern(pattern, AppLanguage.locale(language)))
}

/**
 * The standalone "LLLL" keeps the Russian month nominative ("Декабрь 2026", not "декабря"); the
 * first letter is capitalised because Russian month names are lowercase.
 */
fun monthTitle(month: YearMonth, language: String): String {
    val locale = AppLanguage.locale(language)
    return month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        .replaceFirstChar { it.titlecase(locale) }
}

/**
 * Shown in the device's time zone, for example "17 декабря 2026, 10:05".
 */
fun formatTimestamp(epochMillis: Long, language: String): String {
    val pattern = if (AppLanguage.isGerman(language)) "d. MMMM yyyy, HH:mm" else "d MMMM yyyy, HH:mm"
    return Instant.ofEpochMilli(epochMillis)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern(pattern, AppLanguage.locale(language)))
}

/**
 * "10:00–11:00" from the start time and duration. A zero or negative duration shows the start
 * alone, and an unreadable time is shown as it was given.
 */
private fun eventTimeRange(event: NativeScheduleEvent): String {
    val start = parseTime(event.time) ?: return event.time.trim()
    if (event.durationMinutes <= 0) return start.format(ClockTime)
    val end = start.plusMinutes(event.durationMinutes.toLong())
    return "${start.format(ClockTime)}–${end.format(ClockTime)}"
}

/**
 * "среда, 17 декабря · 10:00–11:00". An unparseable date is shown raw, and blank parts are left
 * out so no separator dangles.
 */
fun formatEventDateTime(event: NativeScheduleEvent, language: String): String {
    val date = parseDate(event.date)?.let { formatDate(it, language) } ?: event.date.trim()
    return listOf(date, eventTimeRange(event)).filter { it.isNotBlank() }.joinToString(" · ")
}

/**
 * A set startsAtUtc wins when it parses as an instant (with "Z" or an offset). Otherwise the local
 * date and time are read in the device zone, and a missing time counts as the start of the day.
 */
private fun eventStart(event: NativeScheduleEvent): Instant? {
    val utc = event.startsAtUtc.trim()
    if (utc.isNotEmpty()) {
        val instant = runCatching { Instant.parse(utc) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(utc).toInstant() }.getOrNull()
        if (instant != null) return instant
    }
    val date = parseDate(event.date) ?: return null
    val time = parseTime(event.time) ?: LocalTime.MIDNIGHT
    return date.atTime(time).atZone(ZoneId.systemDefault()).toInstant()
}

/**
 * ACTIVE from the start up to, but not including, the end; an event without a readable date counts
 * as PAST so it never shows as upcoming.
 */
fun eventPhase(event: NativeScheduleEvent): EventPhase {
    val start = eventStart(event) ?: return EventPhase.PAST
    val end = start.plusSeconds(event.durationMinutes.coerceAtLeast(0) * 60L)
    val now = Instant.now()
    return when {
        now.isBefore(start) -> EventPhase.UPCOMING
        now.isBefore(end) -> EventPhase.ACTIVE
        else -> EventPhase.PAST
    }
}

@Composable
fun EventCard(event: NativeScheduleEvent, language: String) {
    DiaryCard {
        val range = eventTimeRange(event)
        if (range.isNotBlank()) {
            Text(
                range,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // With no student names the joined string is blank, so the event title is shown instead.
        Text(
            event.studentNames.filter { it.isNotBlank() }.joinToString(", ").ifBlank { event.title },
            style = MaterialTheme.typography.bodyLarge,
        )
        if (event.note.isNotBlank()) {
            Text(event.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun MobileWeekAgenda(
    events: List<NativeScheduleEvent>,
    selectedDate: LocalDate,
    language: String,
    onPreviousWeek: () -> Unit,
    onNextWeek: () -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onOpenCalendar: () -> Unit,
) {
    // Monday-first, like the calendar board, so both show the same week.
    val weekStart = selectedDate.minusDays(selectedDate.dayOfWeek.value - 1L)
    val days = (0L until 7L).map(weekStart::plusDays)
    val eventDates = remember(events) { events.mapNotNull { parseDate(it.date) }.toSet() }
    val labels = weekdayLabels(language)
    val today = LocalDate.now()
    DiaryCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                monthTitle(YearMonth.from(selectedDate), language),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            MonthArrow("‹", onPreviousWeek, 36.dp)
            Spacer(Modifier.size(5.dp))
            MonthArrow("›", onNextWeek, 36.dp)
        }
        // Seven cells share the width, about 34dp each on a 320dp screen.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            days.forEach { day ->
                val selected = day == selectedDate
                val shape = RoundedCornerShape(12.dp)
                Column(
                    Modifier
                        .weight(1f)
                        .clip(shape)
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                        )
                        .border(
                            width = 1.dp,
                            color = if (day == today && !selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                            shape = shape,
                        )
                        .clickable { onSelectDate(day) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val foreground = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                    Text(
                        labels[day.dayOfWeek.value - 1],
                        style = MaterialTheme.typography.labelSmall,
                        color = foreground.copy(alpha = 0.75f),
                        maxLines = 1,
                    )
                    Text(
                        day.dayOfMonth.toString(),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = foreground,
                        maxLines = 1,
                    )
                    // The dot keeps its space on empty days, so every cell has the same height.
                    Box(
                        Modifier
                            .padding(top = 3.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    day !in eventDates -> Color.Transparent
                                    selected -> MaterialTheme.colorScheme.onPrimary
                                    else -> MaterialTheme.colorScheme.primary
                                },
                            ),
                    )
                }
            }
        }
        OutlinedButton(onClick = onOpenCalendar, modifier = Modifier.fillMaxWidth()) {
            Text(tr(language, "Открыть календарь", "Kalender öffnen"))
        }
    }
}
