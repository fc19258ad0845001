/*
 * Draws a month calendar card with a header, month navigation arrows, weekday labels and a
 * six-week grid of day cells. CalendarMonthBoard holds no state of its own. The month, the
 * selected date and the events all come from the caller, and the arrows and day taps only call
 * back, so the caller must pass new values for anything to change. CalendarGrid groups the events
 * by the date from parseDate and gives each cell its own list. CalendarDay then colours the cell
 * from eventPhase and from whether it is today or selected.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.model.native_.NativeScheduleEvent
import java.time.LocalDate
import java.time.YearMonth

/**
 * Fills today's cell whatever the events' phases are, and colours the event-count badge text on
 * today's cell.
 */
private val TodayBlue = Color(0xFF2388FF)

/**
 * The compact flag changes the header layout and is passed on to the grid, so corner radius,
 * padding, spacing and cell proportions all shrink together.
 */
@Composable
fun CalendarMonthBoard(
    month: YearMonth,
    events: List<NativeScheduleEvent>,
    selectedDate: LocalDate,
    language: String,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(if (compact) 22.dp else 30.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)),
        elevation = CardDefaults.cardElevation(defaultElevation = if (compact) 1.dp else 4.dp)
    ) {
        Column(Modifier.padding(if (compact) 14.dp else 20.dp)) {
            // In compact mode both arrows sit beside the title and the month name gets a
            // full-width line of its own. Otherwise the month name sits between the two arrows,
            // next to a title and hint column.
            if (compact) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr(language, "Расписание", "Kalender"),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                    MonthArrow("‹", onPreviousMonth)
                    Spacer(Modifier.size(5.dp))
                    MonthArrow("›", onNextMonth)
                }
                Spacer(Modifier.height(8.dp))
                MonthTitle(month, language, compact = true, modifier = Modifier.fillMaxWidth())
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            tr(language, "Календарь занятий", "Unterrichtskalender"),
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            tr(language, "Нажмите на день, чтобы увидеть занятия.", "Tag auswählen, um die Stunden zu sehen."),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    MonthArrow("‹", onPreviousMonth)
                    MonthTitle(month, language, compact = false)
                    MonthArrow("›", onNextMonth)
                }
            }
            Spacer(Modifier.height(if (compact) 12.dp else 18.dp))
            CalendarWeekLabels(language)
            Spacer(Modifier.height(if (compact) 5.dp else 9.dp))
            CalendarGrid(month, events, selectedDate, onSelectDate, compact = compact)
        }
    }
}

/**
 * The text comes from monthTitle. In compact mode there is no outer horizontal padding, because
 * the caller stretches it to the full width.
 */
@Composable
private fun MonthTitle(month: YearMonth, language: String, compact: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.padding(horizontal = if (compact) 0.dp else 7.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f)
    ) {
        Text(
            monthTitle(month, language),
            Modifier.padding(horizontal = if (compact) 9.dp else 20.dp, vertical = 10.dp),
            style = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Putting onClick on the Surface makes the whole circle of the given size tappable, not just the
 * glyph.
 */
@Composable
internal fun MonthArrow(symbol: String, onClick: () -> Unit, size: Dp = 38.dp) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(symbol, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * German labels appear only when AppLanguage.isGerman returns true, and every other language value
 * falls back to the Russian set. The order is Monday-first, which matches the column offset
 * CalendarGrid computes.
 */
internal fun weekdayLabels(language: String): List<String> = if (AppLanguage.isGerman(language)) {
    listOf("MO", "DI", "MI", "DO", "FR", "SA", "SO")
} else {
    listOf("ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
}

@Composable
private fun CalendarWeekLabels(language: String) {
    val labels = weekdayLabels(language)
    // Each label takes an equal weight, just as each day cell does, so every label sits over its
    // column.
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        labels.forEach { label ->
            Text(
                label,
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun CalendarGrid(
    month: YearMonth,
    events: List<NativeScheduleEvent>,
    selectedDate: LocalDate,
    onSelectDate: (LocalDate) -> Unit,
    compact: Boolean
) {
    // The lookup below finds a day's events only when parseDate returns a LocalDate equal to
    // that cell's date.
    val eventsByDate = events.groupBy { parseDate(it.date) }
    // Six Monday-first weeks; cells outside the month are null.
    val startOffset = month.atDay(1).dayOfWeek.value - 1
    // startOffset is dayOfWeek.value - 1, so Monday gives 0 and Sunday gives 6. For a month
    // starting on Wednesday the offset is 2: indices 0 and 1 give days -1 and 0, which are null,
    // and index 2 gives day 1. 42 cells cover the worst case, a 31-day month starting on Sunday,
    // which needs 6 + 31 = 37 cells.
    val cells = (0 until 42).map { index ->
        val day = index - startOffset + 1
        if (day in 1..month.lengthOfMonth()) month.atDay(day) else null
    }
    // chunked(7) always yields six rows, even when the last ones hold only nulls, so the board
    // keeps the same height from month to month.
    cells.chunked(7).forEach { week ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 7.dp),
            verticalAlignment = Alignment.Top
        ) {
            week.forEach { date ->
                if (date == null) {
                    // Uses the same weight and aspect ratio as a day cell, so empty slots take the
                    // same space and the columns stay aligned.
                    Spacer(Modifier.weight(1f).aspectRatio(if (compact) 1f else 0.92f))
                } else {
                    // Dates with no group get an empty list, which CalendarDay draws as a plain
                    // cell.
                    val dayEvents = eventsByDate[date].orEmpty()
                    CalendarDay(
                        date = date,
                        events = dayEvents,
                        selected = date == selectedDate,
                        compact = compact,
                        onClick = remember(date, onSelectDate) { { onSelectDate(date) } },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Spacer(Modifier.height(if (compact) 3.dp else 7.dp))
    }
}

@Composable
private fun CalendarDay(
    date: LocalDate,
    events: List<NativeScheduleEvent>,
    selected: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // LocalDate.now() is read only when the cell composes, so the highlight moves at midnight only
    // once something recomposes the cell.
    val today = date == LocalDate.now()
    // Priority is ACTIVE, then UPCOMING, then PAST. For example, a day with one past and one
    // upcoming event counts as UPCOMING. The result is null when the list is empty or no event
    // maps to one of these three.
    val phase = events.map { eventPhase(it) }.let { phases ->
        when {
            EventPhase.ACTIVE in phases -> EventPhase.ACTIVE
            EventPhase.UPCOMING in phases -> EventPhase.UPCOMING
            EventPhase.PAST in phases -> EventPhase.PAST
            else -> null
        }
    }
    // The today check comes first in this when block and in the foreground one, so today's cell is
    // always blue with white text, whatever its phase.
    val background = when {
        today -> TodayBlue
        phase == EventPhase.PAST -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.78f)
        phase == EventPhase.ACTIVE -> MaterialTheme.colorScheme.tertiaryContainer
        phase == EventPhase.UPCOMING -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f)
    }
    val foreground = when {
        today -> Color.White
        phase == EventPhase.PAST -> MaterialTheme.colorScheme.onErrorContainer
        phase == EventPhase.ACTIVE -> MaterialTheme.colorScheme.onTertiaryContainer
        phase == EventPhase.UPCOMING -> MaterialTheme.colorScheme.onSecondaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    val shape = RoundedCornerShape(if (compact) 8.dp else 16.dp)
    Column(
        modifier
            .aspectRatio(if (compact) 1f else 0.92f)
            .clip(shape)
            .background(background)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = when {
                    // Selection still widens the border to 2dp on today's cell, but the colour
                    // stays white there, so the primary-coloured selection border shows only on
                    // other days.
                    today -> Color.White.copy(alpha = 0.88f)
                    selected -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.58f)
                },
                shape = shape
            )
            .clickable(onClick = onClick)
            .padding(if (compact) 4.dp else 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                date.dayOfMonth.toString(),
                color = foreground,
                style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodyMedium,
                fontWeight = if (today) FontWeight.ExtraBold else FontWeight.SemiBold
            )
            // The count badge appears only in the full layout and only for two or more events. A
            // single event is already shown by the row below.
            if (!compact && events.size > 1) {
                Spacer(Modifier.weight(1f))
                Surface(
                    shape = CircleShape,
                    color = if (today) Color.White else MaterialTheme.colorScheme.primary
                ) {
                    Text(
                        events.size.toString(),
                        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (today) TodayBlue else MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
        // The weighted spacer pushes the event indicator to the bottom of the cell.
        Spacer(Modifier.weight(1f))
        if (events.isNotEmpty()) {
            // Compact cells show only a dot for "has events". Full cells show the earliest event.
            if (compact) {
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(if (today) Color.White else MaterialTheme.colorScheme.primary)
                )
            } else {
                // The times are compared as strings, so they must share a zero-padded format:
                // "09:30" sorts before "10:00", but "9:30" would sort after it.
                val first = events.minBy { it.time }
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(9.dp),
                    color = if (today) Color.White.copy(alpha = 0.94f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)
                ) {
                    // The time is cut to five characters. The label is the first student name, or
                    // the title when the name list is empty or its first entry is blank. Blank
                    // parts are dropped: time "09:30:00", no students and title "Math" give "09:30
                    // Math".
                    val rowText = listOf(
                        first.time.take(5),
                        first.studentNames.firstOrNull().orEmpty().ifBlank { first.title }
                    )
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                    // On today's cell the row has a near-white background, so it uses a fixed dark
                    // blue instead of the white foreground. One line with ellipsis keeps the cell
                    // height fixed.
                    Text(
                        rowText,
                        Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = if (today) Color(0xFF0D4C9E) else foreground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
