/*
 * Renders three refreshable list screens for homework, students and books from one
 * NativeDiarySnapshot, each built by passing item and items calls to RefreshablePage along with
 * the UI state and refresh callback. Every visible label goes through tr, which gets the language
 * plus a Russian and a German string. Each screen shows a single EmptyCard when its list is empty
 * and otherwise one DiaryCard per entry, keyed by that entry's id. The homework screen adds a row
 * of summary counts, and the books screen hands taps back through onOpenBook.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.model.native_.NativeBook
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeHomeworkItem

@Composable
fun HomeworkScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    // The open count is whatever is left after the checked ones, so five items with two checked
    // give three open and two checked.
    val checkedCount = snapshot.homework.count { it.isChecked }
    val uncheckedCount = snapshot.homework.size - checkedCount
    RefreshablePage(state, language, onRefresh, modifier) {
        // The metric row is added even when there is no homework, and then it shows two zeros
        // above the empty card.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                MetricCard(uncheckedCount.toString(), tr(language, "Непроверено", "Offen"), Modifier.weight(1f))
                MetricCard(checkedCount.toString(), tr(language, "Проверено", "Geprüft"), Modifier.weight(1f))
            }
        }
        if (snapshot.homework.isEmpty()) {
            item { EmptyCard(tr(language, "Домашних заданий пока нет.", "Noch keine Hausaufgaben.")) }
        } else {
            // Rows are keyed by homework id, not by position, so each id should be unique within
            // the list.
            items(snapshot.homework.size, key = { snapshot.homework[it].id }) { index ->
                HomeworkCard(snapshot.homework[index], language)
            }
        }
    }
}

@Composable
private fun HomeworkCard(item: NativeHomeworkItem, language: String) {
    DiaryCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The column takes the remaining width, which keeps the status pill at the right edge.
            Column(Modifier.weight(1f)) {
                // A blank student name falls back to a generic homework title, so the heading is
                // never empty.
                Text(
                    text = item.studentName.ifBlank { tr(language, "Домашняя работа", "Hausaufgabe") },
                    style = MaterialTheme.typography.titleMedium,
                )
                // Only non-blank parts are joined. A blank lesson date with book "Algebra" gives
                // just "Algebra", and if both parts are blank the line is skipped.
                val meta = listOf(item.lessonDate, item.bookName).filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) {
                    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The pill is marked positive only for checked work; unchecked work gets the pending
            // label.
            StatusPill(
                text = if (item.isChecked) tr(language, "Проверено", "Geprüft") else tr(language, "Ожидает", "Offen"),
                positive = item.isChecked,
            )
        }
        if (item.text.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // Long homework text is cut to four lines and ends with an ellipsis.
            Text(item.text, maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        // The footer row is always added with its top padding, even when neither the file count
        // nor the timestamp shows.
        Row(Modifier.padding(top = 10.dp)) {
            if (item.attachmentCount > 0) {
                Text(
                    tr(language, "Файлов: ${item.attachmentCount}", "Dateien: ${item.attachmentCount}"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The gap follows the file count only, so no stray space appears when the count is
                // the only item.
                Spacer(Modifier.width(10.dp))
            }
            // An updatedAt of zero or less is treated as unknown, and no time is shown.
            if (item.updatedAt > 0L) {
                Text(
                    formatTimestamp(item.updatedAt, language),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun StudentsScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    RefreshablePage(state, language, onRefresh, modifier) {
        if (snapshot.students.isEmpty()) {
            item { EmptyCard(tr(language, "Список учеников пуст.", "Die Schülerliste ist leer.")) }
        } else {
            items(snapshot.students.size, key = { snapshot.students[it].id }) { index ->
                val student = snapshot.students[index]
                DiaryCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar shows the first character of the name in upper case; an
                            // empty name leaves the circle blank.
                            Text(student.name.take(1).uppercase())
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(student.name, style = MaterialTheme.typography.titleMedium)
                            // A blank email is replaced by a note that no email is linked.
                            Text(
                                student.email.ifBlank { tr(language, "Почта не привязана", "E-Mail nicht verknüpft") },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The group pill appears only when kind is exactly "group"; the comparison
                        // is case-sensitive.
                        if (student.kind == "group") {
                            StatusPill(tr(language, "Группа", "Gruppe"), positive = true)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun BooksScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onOpenBook: (NativeBook) -> Unit,
    modifier: Modifier,
) {
    RefreshablePage(state, language, onRefresh, modifier) {
        if (snapshot.books.isEmpty()) {
            item { EmptyCard(tr(language, "Доступных учебников нет.", "Keine Lehrbücher verfügbar.")) }
        } else {
            items(snapshot.books.size, key = { snapshot.books[it].id }) { index ->
                val book = snapshot.books[index]
                DiaryCard {
                    Text(book.name, style = MaterialTheme.typography.titleMedium)
                    // The file name line is shown only when it is not blank.
                    if (book.fileName.isNotBlank()) {
                        Text(book.fileName, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The open button is only built for books with a non-blank url, so onOpenBook
                    // is never called from here for a book without one.
                    if (book.url.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        // Each button's lambda captures its own book, so a tap passes that row's
                        // entry.
                        Button(onClick = { onOpenBook(book) }, modifier = Modifier.fillMaxWidth()) {
                            Text(tr(language, "Открыть материал", "Material öffnen"))
                        }
                    }
                }
            }
        }
    }
}
