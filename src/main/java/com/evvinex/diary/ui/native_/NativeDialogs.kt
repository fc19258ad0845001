/*
 * Compose dialogs for viewing a schedule event, asking to reschedule it, sending homework or
 * teacher feedback with attachments, editing students, subscriptions, payments and lessons, and
 * talking to an assistant by text or voice. Each dialog holds its form in remembered Compose
 * state, checks the input only when the confirm button is pressed, and passes trimmed or
 * normalised values to a callback from the caller. None of them closes itself after a submit. The
 * busy, pending or isSaving flag from the caller disables the inputs and buttons and ignores
 * outside taps and back presses while a request runs. Private helpers at the end draw the shared
 * single-line fields, radio-style rows, student list and two-way toggle.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.model.native_.LessonDraft
import com.evvinex.diary.model.native_.NativeBook
import com.evvinex.diary.model.native_.NativePayment
import com.evvinex.diary.model.native_.NativeScheduleEvent
import com.evvinex.diary.model.native_.NativeStudent
import com.evvinex.diary.model.native_.NativeUpload
import com.evvinex.diary.model.native_.PaymentDraft
import com.evvinex.diary.model.native_.StudentDraft
import com.evvinex.diary.model.native_.SubscriptionDraft
import com.evvinex.diary.ui.detectVoiceTaps
import java.time.LocalDate
import java.time.YearMonth

// Homework answers and feedback accept any file type, up to 10 files of 50 MB each.
private val DialogAttachmentTypes = arrayOf("*/*")
/**
 * Given to rememberUploadPicker as maxFiles in DialogTextWithFiles, which is its only use here.
 * The dialog does not count the files again after a pick.
 */
private const val DIALOG_MAX_ATTACHMENTS = 10
/**
 * The L suffixes make this a Long: 50 × 1024 × 1024 = 52,428,800 bytes, given to the picker as
 * maxSize.
 */
private const val DIALOG_MAX_ATTACHMENT_SIZE = 50L * 1024L * 1024L


/**
 * Shows one event's title, date and time, students, note and status. A blank title falls back to a
 * generic lesson label. Only the exact status "cancelled" counts as cancelled, so every other
 * value, blank included, is labelled active.
 */
@Composable
internal fun EventDialog(
    event: NativeScheduleEvent,
    language: String,
    onDismiss: () -> Unit,
) {
    // Read-only details, so the dialog can always be closed.
    val cancelled = event.status == "cancelled"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(event.title.ifBlank { tr(language, "Занятие", "Unterrichtsstunde") }) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // formatEventDateTime leaves out blank parts, so an event with neither a readable
                // date nor a time gives an empty line here.
                Text(formatEventDateTime(event, language), style = MaterialTheme.typography.titleSmall)
                // The line appears whenever the list has any entry, and the names are joined as
                // they are.
                if (event.studentNames.isNotEmpty()) {
                    Text(tr(language, "Ученики: ", "Schüler: ") + event.studentNames.joinToString(", "))
                }
                if (event.note.isNotBlank()) {
                    Text(event.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The boolean is the inverse of cancelled and goes with the label chosen in the
                // first argument.
                StatusPill(
                    if (cancelled) tr(language, "Отменено", "Abgesagt") else tr(language, "Активно", "Aktiv"),
                    !cancelled,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr(language, "Закрыть", "Schließen")) }
        },
    )
}

/**
 * Collects a new date, start and end for one event and passes them to onSubmit as "yyyy-MM-dd",
 * "HH:mm" and "HH:mm". The event itself is not changed here. The fields are keyed on event.id.
 * Opening the dialog for another event reloads them, and recompositions for the same event keep
 * the edits.
 */
@Composable
internal fun RescheduleDialog(
    event: NativeScheduleEvent,
    language: String,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (date: String, time: String, endTime: String) -> Unit,
) {
    // The end is prefilled as start + duration. A start that does not parse leaves it empty.
    var date by remember(event.id) { mutableStateOf(event.date) }
    // Kept as the raw text, so "10:00:00" stays as typed until the submit turns it into "10:00".
    var time by remember(event.id) { mutableStateOf(event.time) }
    // For a time of "9:30" and a duration of 45 the end starts as "10:15". plusMinutes wraps past
    // midnight, so "23:30" plus 60 gives "00:30", and the end-after-start check then refuses that
    // value on submit.
    var endTime by remember(event.id) {
        mutableStateOf(
            parseTime(event.time)
                ?.plusMinutes(event.durationMinutes.toLong())
                ?.format(ClockTime)
                .orEmpty()
        )
    }
    // Not keyed on event.id, so a message stays across a change of event until the next submit
    // sets it again.
    var error by remember { mutableStateOf("") }
    // While isSaving, outside taps, back presses and both buttons do nothing, so the request can
    // be neither abandoned nor sent twice from this dialog.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text(tr(language, "Перенести занятие", "Stunde verschieben")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows the event's stored date and time, not the values being edited, so the old
                // slot stays visible for comparison.
                Text(formatEventDateTime(event, language), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // parseDate reads only the first ten characters, so "2026-12-17 extra" passes the
                // check and goes out as "2026-12-17".
                OutlinedTextField(
                    value = date,
                    onValueChange = { date = it },
                    singleLine = true,
                    label = { Text(tr(language, "Дата (ГГГГ-ММ-ДД)", "Datum (JJJJ-MM-TT)")) },
                )
                OutlinedTextField(
                    value = time,
                    onValueChange = { time = it },
                    singleLine = true,
                    label = { Text(tr(language, "Начало (ЧЧ:ММ)", "Beginn (HH:MM)")) },
                )
                // Takes an end time rather than a duration. The check on submit needs it later
                // than the start on the same day.
                OutlinedTextField(
                    value = endTime,
                    onValueChange = { endTime = it },
                    singleLine = true,
                    label = { Text(tr(language, "Конец (ЧЧ:ММ)", "Ende (HH:MM)")) },
                )
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Everything is checked on submit; a bad value keeps the dialog open with a
                    // reason. Valid times are sent normalised, so "9:05" goes out as "09:05".
                    val newDate = parseDate(date)
                    val start = parseTime(time)
                    val end = parseTime(endTime)
                    error = when {
                        // Checked first, so when the date and a time are both bad only the date
                        // message is shown.
                        newDate == null -> tr(language, "Дата должна быть в формате ГГГГ-ММ-ДД.", "Das Datum muss das Format JJJJ-MM-TT haben.")
                        // Either time failing gives the same shared message.
                        start == null || end == null -> tr(language, "Время должно быть в формате ЧЧ:ММ.", "Die Uhrzeit muss das Format HH:MM haben.")
                        // isAfter is strict, so equal times such as 10:00 to 10:00 are refused.
                        // The earlier branch has already excluded null, so start and end are
                        // smart-cast here.
                        !end.isAfter(start) -> tr(language, "Конец должен быть позже начала.", "Das Ende muss nach dem Beginn liegen.")
                        else -> ""
                    }
                    if (error.isEmpty() && newDate != null && start != null && end != null) {
                        // The null checks in the condition repeat what the when proved, so the
                        // compiler can treat the values as non-null. LocalDate.toString always
                        // gives the ISO form.
                        onSubmit(newDate.toString(), start.format(ClockTime), end.format(ClockTime))
                    }
                },
                enabled = !isSaving,
            ) {
                Text(tr(language, "Отправить запрос", "Anfrage senden"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                Text(tr(language, "Назад", "Zurück"))
            }
        },
    )
}

/**
 * Wraps the shared text-and-files form with homework labels. With requireContent set, Send stays
 * disabled until the answer has non-blank text or at least one file.
 */
@Composable
internal fun HomeworkSubmitDialog(
    lessonId: String,
    initialText: String,
    language: String,
    busy: Boolean,
    progress: Int?,
    onDismiss: () -> Unit,
    onSubmit: (text: String, files: List<NativeUpload>) -> Unit,
) {
    // A different lesson starts a fresh draft, so text and files never carry over between lessons.
    DialogTextWithFiles(
        stateKey = lessonId,
        title = tr(language, "Сдать домашнюю работу", "Hausaufgabe abgeben"),
        fieldLabel = tr(language, "Ответ", "Antwort"),
        confirmLabel = tr(language, "Отправить", "Senden"),
        requireContent = true,
        initialText = initialText,
        language = language,
        busy = busy,
        progress = progress,
        onDismiss = onDismiss,
        onSubmit = onSubmit,
    )
}

/**
 * Wraps the same form for a teacher comment. The state key is the constant "feedback", so text and
 * files stay remembered for as long as the dialog is in the composition. initialText is read only
 * when that state is first created.
 */
@Composable
internal fun FeedbackDialog(
    initialText: String,
    language: String,
    busy: Boolean,
    progress: Int?,
    onDismiss: () -> Unit,
    onSubmit: (String, List<NativeUpload>) -> Unit,
) {
    // An empty comment may be sent, so a teacher can clear earlier feedback.
    DialogTextWithFiles(
        stateKey = "feedback",
        title = tr(language, "Комментарий преподавателя", "Kommentar der Lehrkraft"),
        fieldLabel = tr(language, "Комментарий", "Kommentar"),
        confirmLabel = tr(language, "Сохранить", "Speichern"),
        requireContent = false,
        initialText = initialText,
        language = language,
        busy = busy,
        progress = progress,
        onDismiss = onDismiss,
        onSubmit = onSubmit,
    )
}

/**
 * Shared form with a multi-line field, a file picker, an error line and an optional progress bar.
 * Confirm sends the trimmed text and the current files. Nothing is cleared after onSubmit, so a
 * failed send can be retried with the same input. With requireContent, text of only spaces and no
 * files keeps Confirm disabled. Text like " done " goes out as "done".
 */
@Composable
private fun DialogTextWithFiles(
    stateKey: String,
    title: String,
    fieldLabel: String,
    confirmLabel: String,
    requireContent: Boolean,
    initialText: String,
    language: String,
    busy: Boolean,
    progress: Int?,
    onDismiss: () -> Unit,
    onSubmit: (String, List<NativeUpload>) -> Unit,
) {
    // Keyed on stateKey. initialText is used only when the key changes or the form enters the
    // composition, so a later initialText for the same key does not replace what was typed.
    var text by remember(stateKey) { mutableStateOf(initialText) }
    // Always starts empty, even when initialText brings back an earlier answer. Earlier
    // attachments are not listed.
    var files by remember(stateKey) { mutableStateOf<List<NativeUpload>>(emptyList()) }
    // Not keyed, so a picker error outlives a key change until a successful pick clears it.
    var error by remember { mutableStateOf("") }
    // A new pick replaces the earlier files, and an empty pick clears them.
    val picker = rememberUploadPicker(
        mimeTypes = DialogAttachmentTypes,
        maxFiles = DIALOG_MAX_ATTACHMENTS,
        maxSize = DIALOG_MAX_ATTACHMENT_SIZE,
        language = language,
        onFiles = {
            files = it
            error = ""
        },
        onError = { error = it },
    )
    // busy also disables the text field and the picker button, so the text and files cannot change
    // during an upload.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Multi-line with at least three rows. The text is trimmed only when it is sent.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    enabled = !busy,
                    minLines = 3,
                    label = { Text(fieldLabel) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The value returned by rememberUploadPicker is used directly as the click
                // handler.
                OutlinedButton(
                    onClick = picker,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(tr(language, "Прикрепить файлы", "Dateien anhängen"))
                }
                // Only the names are listed, with no remove action, so changing the set means
                // picking again.
                files.forEach { file ->
                    Text(
                        "• ${file.fileName}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                // Same 0–100 progress as the book upload; null hides the bar.
                progress?.let {
                    // progress is a percentage, so 40 becomes 0.4f.
                    LinearProgressIndicator(
                        progress = { it / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmit(text.trim(), files) },
                enabled = !busy && (!requireContent || text.isNotBlank() || files.isNotEmpty()),
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr(language, "Назад", "Zurück"))
            }
        },
    )
}

/**
 * Create-or-edit form for a student or a group. All fields except the error are remembered with
 * the student as key, so passing another student reloads them. Only the name is required. Every
 * text value is trimmed on save.
 */
@Composable
internal fun StudentEditorDialog(
    student: NativeStudent?,
    language: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (StudentDraft) -> Unit,
) {
    // A null student creates a new entry with a blank id; an existing one keeps its id.
    var name by remember(student) { mutableStateOf(student?.name.orEmpty()) }
    var email by remember(student) { mutableStateOf(student?.email.orEmpty()) }
    // Any stored kind other than "group", blank included, loads as "student". Saving therefore
    // always writes one of the two values.
    var kind by remember(student) { mutableStateOf(if (student?.kind == "group") "group" else "student") }
    var telemost by remember(student) { mutableStateOf(student?.telemostLink.orEmpty()) }
    var vk by remember(student) { mutableStateOf(student?.vkProfileUrl.orEmpty()) }
    var ok by remember(student) { mutableStateOf(student?.okProfileUrl.orEmpty()) }
    var parentVk by remember(student) { mutableStateOf(student?.parentVkProfileUrl.orEmpty()) }
    var parentOk by remember(student) { mutableStateOf(student?.parentOkProfileUrl.orEmpty()) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                if (student == null) tr(language, "Новый ученик", "Neuer Schüler")
                else tr(language, "Изменить ученика", "Schüler bearbeiten")
            )
        },
        text = {
            // Many fields, so the column scrolls inside the dialog.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The only required field. It is checked when Save is pressed, not while typing.
                DialogField(name, { name = it }, tr(language, "Имя", "Name"), !busy)
                // The email keyboard type only changes the soft keyboard. The address is not
                // checked.
                DialogField(email, { email = it }, "E-mail", !busy, KeyboardType.Email)
                // The two buttons act as one choice. Each click sets kind, and DialogToggleButton
                // draws the chosen one filled.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DialogToggleButton(kind == "student", tr(language, "Ученик", "Schüler"), !busy, { kind = "student" }, Modifier.weight(1f))
                    DialogToggleButton(kind == "group", tr(language, "Группа", "Gruppe"), !busy, { kind = "group" }, Modifier.weight(1f))
                }
                // The Uri keyboard type is only a hint. None of the link fields is validated.
                DialogField(telemost, { telemost = it }, tr(language, "Ссылка Телемоста", "Telemost-Link"), !busy, KeyboardType.Uri)
                DialogField(vk, { vk = it }, tr(language, "VK ученика", "VK des Schülers"), !busy, KeyboardType.Uri)
                DialogField(ok, { ok = it }, tr(language, "OK ученика", "OK des Schülers"), !busy, KeyboardType.Uri)
                DialogField(parentVk, { parentVk = it }, tr(language, "VK родителя", "VK der Eltern"), !busy, KeyboardType.Uri)
                DialogField(parentOk, { parentOk = it }, tr(language, "OK родителя", "OK der Eltern"), !busy, KeyboardType.Uri)
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (name.isBlank()) {
                        // isBlank treats "   " as missing, so a name of only spaces is refused.
                        error = tr(language, "Введите имя.", "Bitte einen Namen eingeben.")
                    } else {
                        // Links go out as entered (trimmed); an empty one clears the stored link.
                        onSave(
                            StudentDraft(
                                id = student?.id.orEmpty(),
                                name = name.trim(),
                                email = email.trim(),
                                kind = kind,
                                telemostLink = telemost.trim(),
                                vkProfileUrl = vk.trim(),
                                okProfileUrl = ok.trim(),
                                parentVkProfileUrl = parentVk.trim(),
                                parentOkProfileUrl = parentOk.trim(),
                            )
                        )
                    }
                },
                enabled = !busy,
            ) {
                Text(tr(language, "Сохранить", "Speichern"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr(language, "Назад", "Zurück"))
            }
        },
    )
}

/**
 * Form for a subscription: student, active switch, lesson count, date and note. State has no keys,
 * so it is set once when the dialog enters the composition. A student list that arrives later does
 * not preselect anyone, and Save then asks for a student.
 */
@Composable
internal fun SubscriptionEditorDialog(
    students: List<NativeStudent>,
    language: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (SubscriptionDraft) -> Unit,
) {
    // Always a fresh draft: the first student is preselected and the date is today.
    var studentId by remember { mutableStateOf(students.firstOrNull()?.id.orEmpty()) }
    var enabled by remember { mutableStateOf(true) }
    // Starts empty, so a count must be typed. The value is trimmed and must be a whole number: "8
    // " passes, while "8.0" and "" fail.
    var count by remember { mutableStateOf("") }
    // Today in ISO form, for example "2026-12-17". It is checked with parseDate but sent as the
    // trimmed text, not as a reformatted date.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr(language, "Абонемент", "Abonnement")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With an empty student list the helper shows a note, and saving then fails the
                // student check.
                DialogStudentChoices(students, studentId, !busy, language) { studentId = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr(language, "Абонемент активен", "Abonnement aktiv"), Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = { enabled = it }, enabled = !busy)
                }
                DialogField(count, { count = it }, tr(language, "Количество занятий", "Anzahl der Stunden"), !busy, KeyboardType.Number)
                DialogField(date, { date = it }, tr(language, "Дата (ГГГГ-ММ-ДД)", "Datum (JJJJ-MM-TT)"), !busy)
                DialogField(note, { note = it }, tr(language, "Заметка", "Notiz"), !busy)
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val lessons = count.trim().toIntOrNull()
                    error = when {
                        // The rules are checked in order, so only the first failing rule's message
                        // is shown.
                        studentId.isBlank() -> tr(language, "Выберите ученика.", "Bitte einen Schüler auswählen.")
                        lessons == null -> tr(language, "Количество занятий должно быть целым числом.", "Die Anzahl der Stunden muss eine ganze Zahl sein.")
                        parseDate(date) == null -> tr(language, "Дата должна быть в формате ГГГГ-ММ-ДД.", "Das Datum muss das Format JJJJ-MM-TT haben.")
                        else -> ""
                    }
                    if (error.isEmpty() && lessons != null) {
                        // The draft is built by position: studentId, enabled, lessons, date text,
                        // note.
                        onSave(SubscriptionDraft(studentId, enabled, lessons, date.trim(), note.trim()))
                    }
                },
                enabled = !busy,
            ) {
                Text(tr(language, "Сохранить", "Speichern"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr(language, "Назад", "Zurück"))
            }
        },
    )
}

/**
 * Records the lesson price and the amount received for one student and month. The fields are keyed
 * on the payment, so a different payment reloads them. Both amounts must be whole numbers and are
 * parsed as Long. The month must read as yyyy-MM.
 */
@Composable
internal fun PaymentEditorDialog(
    students: List<NativeStudent>,
    payment: NativePayment?,
    language: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (PaymentDraft) -> Unit,
) {
    // A given payment row preselects its student and prefills both amounts; otherwise the first
    // student is chosen and the amounts start empty. The month is always the current one.
    var studentId by remember(payment) { mutableStateOf(payment?.studentId ?: students.firstOrNull()?.id.orEmpty()) }
    // YearMonth.toString gives the ISO month, for example "2026-12".
    var month by remember(payment) { mutableStateOf(YearMonth.now().toString()) }
    // For an edit, a price of 1500 prefills "1500". With no payment the chain gives null, and
    // orEmpty turns that into an empty field.
    var price by remember(payment) { mutableStateOf(payment?.lessonPrice?.toString().orEmpty()) }
    var received by remember(payment) { mutableStateOf(payment?.receivedThisMonth?.toString().orEmpty()) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr(language, "Оплата", "Zahlung")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DialogStudentChoices(students, studentId, !busy, language) { studentId = it }
                DialogField(month, { month = it }, tr(language, "Месяц (ГГГГ-ММ)", "Monat (JJJJ-MM)"), !busy)
                // The number keyboard does not stop other input. "1 500" with a space fails
                // toLongOrNull on save.
                DialogField(price, { price = it }, tr(language, "Цена занятия", "Preis pro Stunde"), !busy, KeyboardType.Number)
                DialogField(received, { received = it }, tr(language, "Получено в этом месяце", "In diesem Monat erhalten"), !busy, KeyboardType.Number)
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val lessonPrice = price.trim().toLongOrNull()
                    val amount = received.trim().toLongOrNull()
                    val yearMonth = runCatching { YearMonth.parse(month.trim()) }.getOrNull()
                    error = when {
                        studentId.isBlank() -> tr(language, "Выберите ученика.", "Bitte einen Schüler auswählen.")
                        // YearMonth.parse needs a two-digit month, so "2026-1" is refused and
                        // "2026-01" passes. The parsed value is sent back through toString.
                        yearMonth == null -> tr(language, "Месяц должен быть в формате ГГГГ-ММ.", "Der Monat muss das Format JJJJ-MM haben.")
                        // Both amounts must parse, and a blank field fails too, so zero has to be
                        // typed as 0.
                        lessonPrice == null || amount == null -> tr(language, "Суммы должны быть целыми числами.", "Die Beträge müssen ganze Zahlen sein.")
                        else -> ""
                    }
                    if (error.isEmpty() && yearMonth != null && lessonPrice != null && amount != null) {
                        // Built by position: studentId, month text, lesson price, amount received.
                        onSave(PaymentDraft(studentId, yearMonth.toString(), lessonPrice, amount))
                    }
                },
                enabled = !busy,
            ) {
                Text(tr(language, "Сохранить", "Speichern"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr(language, "Назад", "Zurück"))
            }
        },
    )
}

/**
 * Form for a new lesson: student, optional book, date, homework, stoppedAt text and game links.
 * State has no keys and is set once when the dialog enters the composition. The student and the
 * date are the only checked fields.
 */
@Composable
internal fun LessonEditorDialog(
    students: List<NativeStudent>,
    books: List<NativeBook>,
    language: String,
    pending: Boolean,
    onDismiss: () -> Unit,
    onSave: (LessonDraft) -> Unit,
) {
    // No student is preselected, so the teacher has to pick one. An empty book id means no book.
    var studentId by remember { mutableStateOf("") }
    var bookId by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var homework by remember { mutableStateOf("") }
    var stoppedAt by remember { mutableStateOf("") }
    var links by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!pending) onDismiss() },
        title = { Text(tr(language, "Новое занятие", "Neue Stunde")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DialogStudentChoices(students, studentId, !pending, language) { studentId = it }
                Text(tr(language, "Учебник", "Lehrbuch"), style = MaterialTheme.typography.labelLarge)
                // Selected whenever bookId is empty, which is also how the form starts.
                DialogChoice(bookId.isEmpty(), tr(language, "Без учебника", "Kein Lehrbuch"), !pending) { bookId = "" }
                // One radio row per book, matched by id. bookId is set to that book's id.
                books.forEach { book ->
                    DialogChoice(bookId == book.id, book.name, !pending) { bookId = book.id }
                }
                DialogField(date, { date = it }, tr(language, "Дата (ГГГГ-ММ-ДД)", "Datum (JJJJ-MM-TT)"), !pending)
                // Multi-line, trimmed on save like the other text fields.
                OutlinedTextField(
                    value = homework,
                    onValueChange = { homework = it },
                    enabled = !pending,
                    minLines = 2,
                    label = { Text(tr(language, "Домашнее задание", "Hausaufgabe")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                DialogField(stoppedAt, { stoppedAt = it }, tr(language, "Где остановились", "Wo wir aufgehört haben"), !pending)
                // Each line becomes one link on save. For "first\n\n second " the list is
                // ["first", "second"].
                OutlinedTextField(
                    value = links,
                    onValueChange = { links = it },
                    enabled = !pending,
                    minLines = 2,
                    label = { Text(tr(language, "Ссылки на игры (по одной в строке)", "Spiel-Links (einer pro Zeile)")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    error = when {
                        // Checked in order, so a missing student hides a bad date until it is
                        // fixed.
                        studentId.isBlank() -> tr(language, "Выберите ученика.", "Bitte einen Schüler auswählen.")
                        parseDate(date) == null -> tr(language, "Дата должна быть в формате ГГГГ-ММ-ДД.", "Das Datum muss das Format JJJJ-MM-TT haben.")
                        else -> ""
                    }
                    if (error.isEmpty()) {
                        // One link per line; blank lines are dropped.
                        onSave(
                            LessonDraft(
                                studentId = studentId,
                                bookId = bookId,
                                date = date.trim(),
                                homework = homework.trim(),
                                stoppedAt = stoppedAt.trim(),
                                gameLinks = links.lines().map { it.trim() }.filter { it.isNotEmpty() },
                            )
                        )
                    }
                },
                enabled = !pending,
            ) {
                Text(tr(language, "Сохранить", "Speichern"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !pending) {
                Text(tr(language, "Назад", "Zurück"))
            }
        },
    )
}

/**
 * Sends a typed or spoken command to onSubmit and shows the result text from the caller, plus an
 * indeterminate bar while pending. Speech writes into the same field as typing. Typed text needs
 * the Send button, which is enabled only when not pending and the command is not blank.
 */
@Composable
internal fun AssistantDialog(
    language: String,
    pending: Boolean,
    result: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Not keyed, so the command stays after a send. Speech results replace the text rather than
    // add to it.
    var command by remember { mutableStateOf("") }
    // Set by the speech input's error callback and cleared each time a new press starts recording.
    var speechError by remember { mutableStateOf("") }
    // Partial results fill the field while speaking; the final one is sent at once unless a
    // request is already running.
    val speech = rememberNativeSpeechInput(
        language = language,
        onPartial = { command = it },
        onFinal = {
            command = it
            if (it.isNotBlank() && !pending) onSubmit(it)
        },
        onError = { speechError = it },
    )
    // The gesture handler outlives recompositions, so it reads the latest speech state.
    val currentSpeech by rememberUpdatedState(speech)
    // The accessibility label of the microphone button, which shows only an icon.
    val micLabel = tr(language, "Голосовая команда", "Sprachbefehl")
    AlertDialog(
        onDismissRequest = { if (!pending) onDismiss() },
        title = { Text(tr(language, "Ассистент", "Assistent")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Typing is disabled while pending, but the speech callbacks that write to
                    // command do not check pending.
                    OutlinedTextField(
                        value = command,
                        onValueChange = { command = it },
                        enabled = !pending,
                        maxLines = 3,
                        label = { Text(tr(language, "Команда", "Befehl")) },
                        modifier = Modifier.weight(1f),
                    )
                    // Recording runs while the button is held: press starts, release stops. While
                    // a request is pending the button ignores touches.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(
                                if (speech.isListening) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.primaryContainer
                            )
                            .semantics {
                                // Together with Role.Button this makes the icon-only Box announce
                                // as a labelled button.
                                contentDescription = micLabel
                                role = Role.Button
                            }
                            .pointerInput(pending) {
                                // pointerInput is keyed on pending, so the gesture handler
                                // restarts when pending changes. While pending is true no detector
                                // runs at all.
                                if (!pending) {
                                    // speechError is cleared before start, so an old error does
                                    // not stay beside a new recording.
                                    detectVoiceTaps(
                                        onVoiceCommandStart = {
                                            speechError = ""
                                            currentSpeech.start()
                                        },
                                        onVoiceCommandStop = { currentSpeech.stop() },
                                    )
                                }
                            },
                    ) {
                        // The icon colour follows the same listening state as the background,
                        // onError on error and onPrimaryContainer on primaryContainer.
                        NativeMicrophoneIcon(
                            modifier = Modifier.size(26.dp),
                            color = if (speech.isListening) MaterialTheme.colorScheme.onError
                            else MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }
                // The hint switches to a listening message for as long as speech.isListening is
                // true.
                Text(
                    if (speech.isListening) tr(language, "Слушаю…", "Ich höre zu…")
                    else tr(language, "Удерживайте микрофон и говорите.", "Mikrofon gedrückt halten und sprechen."),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (speechError.isNotBlank()) {
                    Text(speechError, color = MaterialTheme.colorScheme.error)
                }
                // Indeterminate, since no progress value is passed in.
                if (pending) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // result comes from the caller, and the dialog keeps no history of earlier
                // answers.
                if (result.isNotBlank()) {
                    Text(result)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmit(command.trim()) },
                enabled = !pending && command.isNotBlank(),
            ) {
                Text(tr(language, "Отправить", "Senden"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !pending) {
                Text(tr(language, "Закрыть", "Schließen"))
            }
        },
    )
}

/**
 * Single-line, full-width field used by the editor dialogs. keyboardType only picks the soft
 * keyboard and does not filter the input.
 */
@Composable
private fun DialogField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

// Selected is a filled button, the other an outlined one.
@Composable
private fun DialogToggleButton(
    selected: Boolean,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Both branches use the same onClick, so tapping the already chosen button calls it again.
    if (selected) {
        Button(onClick = onClick, enabled = enabled, modifier = modifier) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier) { Text(label) }
    }
}

/**
 * Label, an empty-list note and one radio row per student. Selection is by id, so a selectedId
 * that matches no one, such as the empty start in LessonEditorDialog, leaves every row unselected.
 */
@Composable
private fun DialogStudentChoices(
    students: List<NativeStudent>,
    selectedId: String,
    enabled: Boolean,
    language: String,
    onSelect: (String) -> Unit,
) {
    Text(tr(language, "Ученик", "Schüler"), style = MaterialTheme.typography.labelLarge)
    // The note is shown under the label and does not replace it. The loop below then draws
    // nothing.
    if (students.isEmpty()) {
        Text(
            tr(language, "Список учеников пуст.", "Die Schülerliste ist leer."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    students.forEach { student ->
        DialogChoice(student.id == selectedId, student.name, enabled) { onSelect(student.id) }
    }
}

// The whole row is the touch target; the radio button only shows the state.
@Composable
private fun DialogChoice(
    selected: Boolean,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // selectable with Role.RadioButton gives the whole row the selected state and the click, for
    // touch and for accessibility services.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 2.dp),
    ) {
        // onClick = null leaves the radio button without its own handler, so a tap on it is
        // handled by the row.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        // Long names are cut to one line with an ellipsis, so every row keeps the same height.
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
