/*
 * Renders the homework page of the diary and branches on the signed-in user's role. Students get
 * one card per lesson, with a button to submit or edit work and one to delete it. Teachers get
 * every submission with buttons for feedback, for toggling the checked flag and for deleting. Any
 * other role gets a read-only list. Button presses only set local state that opens a dialog, and
 * the dialog's confirm passes the result out through the callbacks. While any action is pending,
 * every action button is disabled.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeHomeworkItem
import com.evvinex.diary.model.native_.NativeUpload

@Composable
fun V1HomeworkScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onSubmit: (String, String, List<NativeUpload>) -> Unit,
    onDelete: (String) -> Unit,
    onFeedback: (String, String, List<NativeUpload>) -> Unit,
    onChecked: (String, Boolean) -> Unit,
    modifier: Modifier,
) {
    // A blank id means the submit dialog is closed, and a non-blank id opens it for that lesson.
    var selectedLessonId by remember { mutableStateOf("") }
    // Filled in when a lesson's button is pressed, so editing an existing submission opens the
    // dialog with that submission's text instead of an empty field.
    var draftText by remember { mutableStateOf("") }
    // A non-null item opens the feedback dialog for that submission, and null closes it;
    // deleteItem below works the same way for the delete confirmation.
    var feedbackItem by remember { mutableStateOf<NativeHomeworkItem?>(null) }
    var deleteItem by remember { mutableStateOf<NativeHomeworkItem?>(null) }
    val role = snapshot.user.role
    // Any pending action, not just one tied to this screen, makes the screen busy; the dialogs
    // also receive this flag.
    val busy = state.pendingActionId != null

    // The dialogs are declared ahead of the page, so whichever state is set shows its dialog over
    // the list on the same recomposition.
    if (selectedLessonId.isNotBlank()) {
        // The confirm handler clears the lesson id right after calling onSubmit, so the dialog
        // closes without waiting for the upload to finish.
        HomeworkSubmitDialog(
            lessonId = selectedLessonId,
            initialText = draftText,
            language = language,
            busy = busy,
            progress = state.uploadProgress,
            onDismiss = { selectedLessonId = "" },
            onSubmit = { text, files ->
                onSubmit(selectedLessonId, text, files)
                selectedLessonId = ""
            },
        )
    }

    // The dialog is prefilled with the feedback already stored in homeworkMeta for this item, or
    // with an empty string when there is no entry.
    feedbackItem?.let { item ->
        FeedbackDialog(
            initialText = state.homeworkMeta[item.id]?.feedbackText.orEmpty(),
            language = language,
            busy = busy,
            progress = state.uploadProgress,
            onDismiss = { feedbackItem = null },
            onSubmit = { text, files ->
                onFeedback(item.id, text, files)
                feedbackItem = null
            },
        )
    }

    // Both students and teachers reach this dialog, and the body shows the submission's student
    // name as the item being deleted.
    deleteItem?.let { item ->
        ConfirmActionDialog(
            title = tr(language, "Удалить домашнюю работу?", "Hausaufgabe löschen?"),
            body = item.studentName,
            confirmText = tr(language, "Удалить", "Löschen"),
            busy = busy,
            onDismiss = { deleteItem = null },
            onConfirm = {
                onDelete(item.id)
                deleteItem = null
            },
        )
    }

    RefreshablePage(
        state = state,
        language = language,
        onRefresh = onRefresh,
        modifier = modifier,
    ) {
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both counts cover the whole snapshot whatever the role: with 5 items of which 2
                // are checked, the cards read 3 and 2.
                MetricCard(
                    value = snapshot.homework.count { !it.isChecked }.toString(),
                    label = tr(language, "Непроверено", "Offen"),
                    modifier = Modifier.weight(1f),
                )
                MetricCard(
                    value = snapshot.homework.count { it.isChecked }.toString(),
                    label = tr(language, "Проверено", "Geprüft"),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        when (role) {
            DiaryRole.STUDENT -> {
                // Lessons come from the UI state rather than the snapshot and are listed in
                // descending order of their date value.
                val lessons = state.lessons.sortedByDescending { it.date }
                // The empty card is an extra item; with no lessons, the items call below adds
                // nothing.
                if (lessons.isEmpty()) {
                    item {
                        EmptyCard(tr(language, "Уроков для домашней работы пока нет.", "Noch keine Stunden für Hausaufgaben."))
                    }
                }
                // Keys carry a "lesson-homework-" prefix and the lesson id. Lazy list keys must be
                // unique, so duplicate lesson ids would break the list.
                items(lessons.size, key = { "lesson-homework-${lessons[it].id}" }) { index ->
                    val lesson = lessons[index]
                    // A lesson is linked to a submission only through the lessonId stored in
                    // homeworkMeta, so a submission without a meta entry never matches. If several
                    // match, only the first in snapshot order is used.
                    val submitted = snapshot.homework.firstOrNull { state.homeworkMeta[it.id]?.lessonId == lesson.id }
                    DiaryCard {
                        Text(lesson.date, style = MaterialTheme.typography.titleMedium)
                        if (lesson.homework.isNotBlank()) Text(lesson.homework, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        submitted?.let { HomeworkSummary(it, state, language) }
                        // The same button submits new work or edits existing work; only the label
                        // and the prefilled text differ.
                        Button(
                            onClick = {
                                selectedLessonId = lesson.id
                                draftText = submitted?.text.orEmpty()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) {
                            Text(
                                if (submitted == null) {
                                    tr(language, "Отправить работу", "Arbeit abgeben")
                                } else {
                                    tr(language, "Изменить работу", "Arbeit bearbeiten")
                                },
                            )
                        }
                        // Delete is offered only once a submission exists for this lesson.
                        if (submitted != null) {
                            OutlinedButton(
                                onClick = { deleteItem = submitted },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                            ) {
                                Text(tr(language, "Удалить работу", "Arbeit löschen"))
                            }
                        }
                    }
                }
            }

            DiaryRole.TEACHER -> {
                // Unchecked items sort first because false orders before true, and within each
                // group the newest lessonDate comes first. For example, [checked 05, unchecked 03,
                // unchecked 07] becomes [unchecked 07, unchecked 03, checked 05].
                val homework = snapshot.homework
                    .sortedWith(compareBy<NativeHomeworkItem> { it.isChecked }.thenByDescending { it.lessonDate })
                if (homework.isEmpty()) {
                    item {
                        EmptyCard(tr(language, "Домашних работ пока нет.", "Noch keine Hausaufgaben."))
                    }
                }
                items(
                    homework.size,
                    key = { "teacher-homework-${homework[it].id}" },
                ) { index ->
                    val item = homework[index]
                    DiaryCard {
                        HomeworkSummary(item, state, language)
                        // Opens the feedback dialog; the text itself is sent only when that dialog
                        // confirms.
                        Button(
                            onClick = { feedbackItem = item },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) {
                            Text(
                                tr(
                                    language,
                                    "Комментарий преподавателя",
                                    "Kommentar der Lehrkraft",
                                ),
                            )
                        }
                        // Sends the negated flag, so one button both marks an item checked and
                        // returns it to unchecked. The list re-sorts only when new data arrives.
                        OutlinedButton(
                            onClick = { onChecked(item.id, !item.isChecked) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) {
                            Text(
                                if (item.isChecked) {
                                    tr(language, "Вернуть в непроверенные", "Als offen markieren")
                                } else {
                                    tr(language, "Отметить проверенной", "Als geprüft markieren")
                                },
                            )
                        }
                        // Teacher deletion goes through the same confirmation dialog as student
                        // deletion.
                        OutlinedButton(
                            onClick = { deleteItem = item },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) {
                            Text(tr(language, "Удалить", "Löschen"))
                        }
                    }
                }
            }

            else -> {
                // Every other role sees the submissions in snapshot order with no actions, and the
                // key prefix differs from the other branches.
                if (snapshot.homework.isEmpty()) {
                    item {
                        EmptyCard(tr(language, "Домашних работ пока нет.", "Noch keine Hausaufgaben."))
                    }
                }
                items(
                    snapshot.homework.size,
                    key = { "parent-homework-${snapshot.homework[it].id}" },
                ) { index ->
                    DiaryCard { HomeworkSummary(snapshot.homework[index], state, language) }
                }
            }
        }
    }
}

/**
 * Draws one submission's shared summary: a header row with name, subtitle and status pill, then
 * optional text, attachment count and teacher feedback. The student and teacher cards and the
 * read-only list all use it.
 */
@Composable
private fun HomeworkSummary(
    item: NativeHomeworkItem,
    state: NativeDiaryUiState,
    language: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank student name falls back to a generic homework label, so the header line is
            // never empty.
            Text(
                item.studentName.ifBlank { tr(language, "Домашняя работа", "Hausaufgabe") },
                style = MaterialTheme.typography.titleMedium,
            )
            // Blank parts are dropped before joining, so a blank lessonDate with a book name
            // "Math" gives just "Math" with no stray separator. When both parts are blank the
            // whole line is skipped.
            val subtitle = listOf(item.lessonDate, item.bookName).filter { it.isNotBlank() }.joinToString(" · ")
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The pill's text and its positive styling both follow isChecked.
        StatusPill(
            text = if (item.isChecked) tr(language, "Проверено", "Geprüft") else tr(language, "Ожидает", "Offen"),
            positive = item.isChecked,
        )
    }
    if (item.text.isNotBlank()) {
        // Long answers are cut to six lines with an ellipsis so a single card stays compact.
        Text(item.text, modifier = Modifier.padding(top = 8.dp), maxLines = 6, overflow = TextOverflow.Ellipsis)
    }
    // Only the number of attachments is shown, and nothing appears when the count is zero.
    if (item.attachmentCount > 0) {
        Text(
            tr(language, "Файлов: ${item.attachmentCount}", "Dateien: ${item.attachmentCount}"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The feedback box appears only when homeworkMeta has an entry for this item with non-blank
    // feedback text.
    state.homeworkMeta[item.id]?.feedbackText?.takeIf { it.isNotBlank() }?.let {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(tr(language, "Комментарий преподавателя", "Kommentar der Lehrkraft"), style = MaterialTheme.typography.labelLarge)
                Text(it)
            }
        }
    }
}
