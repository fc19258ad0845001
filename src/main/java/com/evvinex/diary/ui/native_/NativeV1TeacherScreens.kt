/*
 * Renders the teacher-facing list screens for students, textbooks, and subscriptions with
 * payments, plus the dialog used to upload a textbook. Each screen reads a `NativeDiarySnapshot`
 * for its data and a `NativeDiaryUiState` for progress. Management controls are shown only when
 * the user's role is `DiaryRole.TEACHER`, and every action button is disabled while
 * `pendingActionId` is set. Which dialog is open is kept in remembered local state. Saves, uploads
 * and deletes leave through the caller's callbacks, and the dialog closes right after the callback
 * returns rather than waiting for the action to finish.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeBook
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativePayment
import com.evvinex.diary.model.native_.NativeStudent
import com.evvinex.diary.model.native_.NativeUpload
import com.evvinex.diary.model.native_.PaymentDraft
import com.evvinex.diary.model.native_.StudentDraft
import com.evvinex.diary.model.native_.SubscriptionDraft

/**
 * Lists students and lets a teacher add, edit or delete them. The add, edit and delete dialogs are
 * driven by three local state values, and the list is rendered inside `RefreshablePage` so
 * `onRefresh` can reload the snapshot.
 */
@Composable
internal fun V1StudentsScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onSave: (StudentDraft) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier
) {
    // A null `editing` with `creating` set to true means the editor opens empty for a new student.
    // A non-null `editing` opens the editor filled with that student. `deleting` holds the student
    // awaiting confirmation.
    var editing by remember { mutableStateOf<NativeStudent?>(null) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<NativeStudent?>(null) }
    // Users with any other role see the same list read-only, with no add, edit or delete buttons.
    val canManage = snapshot.user.role == DiaryRole.TEACHER
    // `pending` is true while any action is in flight, not only one started on this screen. Every
    // action button here is disabled during that time.
    val pending = state.pendingActionId != null

    // One editor serves both create and edit. Both flags are cleared on dismiss and after
    // `onSave`, so the dialog closes as soon as the draft is handed off.
    if (creating || editing != null) {
        StudentEditorDialog(
            student = editing,
            language = language,
            busy = pending,
            onDismiss = {
                creating = false
                editing = null
            },
            onSave = {
                onSave(it)
                creating = false
                editing = null
            }
        )
    }
    // Confirmation passes only the student's id to `onDelete`. Clearing `deleting` afterwards
    // closes the dialog.
    deleting?.let { student ->
        ConfirmActionDialog(
            title = tr(language, "Удалить ученика?", "Schüler löschen?"),
            body = student.name,
            confirmText = tr(language, "Удалить", "Löschen"),
            busy = pending,
            onDismiss = { deleting = null },
            onConfirm = {
                onDelete(student.id)
                deleting = null
            }
        )
    }

    RefreshablePage(state, language, onRefresh, modifier) {
        if (canManage) {
            item {
                Button(
                    onClick = { creating = true },
                    enabled = !pending,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(tr(language, "Добавить ученика", "Schüler hinzufügen"))
                }
            }
        }
        // The empty card is an extra list item. The `items` call below still runs, with a count of
        // zero, and adds nothing.
        if (snapshot.students.isEmpty()) {
            item { EmptyCard(tr(language, "Список учеников пуст.", "Die Schülerliste ist leer.")) }
        }
        // Keys carry a "student-" prefix so they cannot clash with other item keys in the same
        // lazy list. Two students with the same id would produce duplicate keys, which the lazy
        // list rejects.
        items(snapshot.students.size, key = { "student-${snapshot.students[it].id}" }) { i ->
            val student = snapshot.students[i]
            DiaryCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                            // The avatar shows the first character of the name in upper case, so
                            // "anna" gives "A". An empty name gives an empty avatar.
                            Text(student.name.take(1).uppercase(), fontWeight = FontWeight.Bold)
                        }
                    }
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(student.name, style = MaterialTheme.typography.titleMedium)
                        // A blank email is replaced by a localized "no email linked" text. Long
                        // addresses are cut to one line with an ellipsis.
                        Text(
                            student.email.ifBlank { tr(language, "Почта не привязана", "E-Mail nicht verknüpft") },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Only a `kind` exactly equal to "group" gets the group pill.
                    if (student.kind == "group") {
                        StatusPill(tr(language, "Группа", "Gruppe"), positive = true)
                    }
                }
                if (canManage) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedButton(
                            onClick = { editing = student },
                            enabled = !pending,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(tr(language, "Изменить", "Bearbeiten"))
                        }
                        OutlinedButton(
                            onClick = { deleting = student },
                            enabled = !pending,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(tr(language, "Удалить", "Löschen"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists textbooks for opening, and lets a teacher upload new ones or delete existing ones. It
 * follows the same pattern as the students screen: role check, a `pending` gate, and local dialog
 * state.
 */
@Composable
internal fun V1BooksScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onOpenBook: (NativeBook) -> Unit,
    onUpload: (String, NativeUpload) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier
) {
    var uploading by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<NativeBook?>(null) }
    val canManage = snapshot.user.role == DiaryRole.TEACHER
    val pending = state.pendingActionId != null

    // Upload progress comes from `state.uploadProgress`. The dialog is closed as soon as
    // `onUpload` returns.
    if (uploading) {
        BookUploadDialog(
            language = language,
            busy = pending,
            progress = state.uploadProgress,
            onDismiss = { uploading = false },
            onUpload = { name, upload ->
                onUpload(name, upload)
                uploading = false
            }
        )
    }
    // Only the book's id is passed to `onDelete`. The name is used just as the dialog body.
    deleting?.let { book ->
        ConfirmActionDialog(
            title = tr(language, "Удалить учебник?", "Lehrbuch löschen?"),
            body = book.name,
            confirmText = tr(language, "Удалить", "Löschen"),
            busy = pending,
            onDismiss = { deleting = null },
            onConfirm = {
                onDelete(book.id)
                deleting = null
            }
        )
    }
    RefreshablePage(state, language, onRefresh, modifier) {
        if (canManage) {
            item {
                Button(
                    onClick = { uploading = true },
                    enabled = !pending,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(tr(language, "Загрузить учебник", "Lehrbuch hochladen"))
                }
            }
        }
        if (snapshot.books.isEmpty()) {
            item {
                EmptyCard(tr(language, "Доступных учебников нет.", "Keine Lehrbücher verfügbar."))
            }
        }
        items(snapshot.books.size, key = { "book-${snapshot.books[it].id}" }) { i ->
            val book = snapshot.books[i]
            DiaryCard {
                Text(book.name, style = MaterialTheme.typography.titleMedium)
                // The file name line is skipped when it is blank, so books without a stored file
                // show only their title.
                if (book.fileName.isNotBlank()) {
                    Text(
                        book.fileName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Opening a book is available to every role and is not disabled by `pending`.
                Button(
                    onClick = { onOpenBook(book) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(tr(language, "Открыть", "Öffnen"))
                }
                if (canManage) {
                    OutlinedButton(
                        onClick = { deleting = book },
                        enabled = !pending,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(tr(language, "Удалить", "Löschen"))
                    }
                }
            }
        }
    }
}

/**
 * Collects a display name and exactly one file, shows picker errors and an optional progress bar,
 * then returns the trimmed name and the chosen upload through `onUpload`. While `busy` is true,
 * the picker, the back button and outside-tap dismissal are all blocked.
 */
@Composable
private fun BookUploadDialog(
    language: String,
    busy: Boolean,
    progress: Int?,
    onDismiss: () -> Unit,
    onUpload: (String, NativeUpload) -> Unit
) {
    // `upload` stays null until the picker returns a file. `error` holds the picker's last
    // message, or "" when there is none.
    var name by remember { mutableStateOf("") }
    var upload by remember { mutableStateOf<NativeUpload?>(null) }
    var error by remember { mutableStateOf("") }
    // Accepts PDF, the two Word document formats, any image type and WebM video.
    val types = arrayOf(
        "application/pdf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "image/*",
        "video/webm"
    )
    // The picker is limited to one file. The size limit works out to 524,288,000 bytes. A
    // successful pick keeps the first returned file and clears any earlier error, and a failure
    // stores the message for display below.
    val picker = rememberUploadPicker(
        mimeTypes = types,
        maxFiles = 1,
        // 500 MB per file
        maxSize = 500L * 1024L * 1024L,
        language = language,
        onFiles = {
            upload = it.firstOrNull()
            error = ""
        },
        onError = { error = it }
    )
    // Ignoring outside-tap dismissal while busy stops the dialog from vanishing in the middle of
    // an upload.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr(language, "Загрузить учебник", "Lehrbuch hochladen")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text(tr(language, "Название", "Name")) }
                )
                // The button doubles as a display of the current choice: it shows the picked
                // file's name, or a prompt when nothing has been picked yet.
                OutlinedButton(
                    onClick = picker,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        upload?.fileName ?: tr(language, "Выбрать файл", "Datei auswählen"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                // `progress` is a percentage scaled to the 0..1 range, so 45 draws a bar 45% full.
                // A null value hides the bar entirely.
                progress?.let {
                    LinearProgressIndicator(
                        progress = { it / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { upload?.let { onUpload(name.trim(), it) } },
                enabled = !busy && name.isNotBlank() && upload != null
            ) {
                // The enclosing confirm button is enabled only when the dialog is not busy, the
                // name is not blank and a file is picked. The name is trimmed before being passed
                // on, so "  Algebra " is sent as "Algebra".
                Text(tr(language, "Загрузить", "Hochladen"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr(language, "Назад", "Zurück"))
            }
        }
    )
}

/**
 * Shows two sections, subscriptions and this month's payments, each with a count header. A teacher
 * can also create a subscription, record a payment, or change an existing row's lesson price.
 */
@Composable
internal fun V1SubscriptionsScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onSubscription: (SubscriptionDraft) -> Unit,
    onPayment: (PaymentDraft) -> Unit,
    modifier: Modifier
) {
    // `editingSubscription` opens an empty subscription editor. `editingPayment` opens an empty
    // payment editor. `payment` holds an existing row whose price is being changed.
    var editingSubscription by remember { mutableStateOf(false) }
    var editingPayment by remember { mutableStateOf(false) }
    var payment by remember { mutableStateOf<NativePayment?>(null) }
    val canManage = snapshot.user.role == DiaryRole.TEACHER
    val pending = state.pendingActionId != null

    if (editingSubscription) {
        SubscriptionEditorDialog(
            students = snapshot.students,
            language = language,
            busy = pending,
            onDismiss = { editingSubscription = false },
            onSave = {
                onSubscription(it)
                editingSubscription = false
            }
        )
    }
    // A null `payment` opens the editor for a new entry, while a row opens it prefilled. Both
    // states are reset together so neither reopens the dialog by itself.
    if (editingPayment || payment != null) {
        PaymentEditorDialog(
            students = snapshot.students,
            payment = payment,
            language = language,
            busy = pending,
            onDismiss = {
                editingPayment = false
                payment = null
            },
            onSave = {
                onPayment(it)
                editingPayment = false
                payment = null
            }
        )
    }
    RefreshablePage(state, language, onRefresh, modifier) {
        if (canManage) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = { editingSubscription = true },
                        enabled = !pending,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(tr(language, "Абонемент", "Abo"))
                    }
                    OutlinedButton(
                        onClick = { editingPayment = true },
                        enabled = !pending,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(tr(language, "Оплата", "Zahlung"))
                    }
                }
            }
        }
        // The header's second argument is the number of subscriptions, shown as text.
        item {
            SectionHeader(
                tr(language, "Абонементы", "Abonnements"),
                snapshot.subscriptions.size.toString()
            )
        }
        if (snapshot.subscriptions.isEmpty()) {
            item {
                EmptyCard(tr(language, "Абонементов пока нет.", "Noch keine Abonnements."))
            }
        }
        // Subscription keys use `studentId`, so the list expects at most one subscription per
        // student. A second one for the same student would duplicate a key.
        items(snapshot.subscriptions.size, key = { "subscription-${snapshot.subscriptions[it].studentId}" }) { i ->
            val sub = snapshot.subscriptions[i]
            DiaryCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(sub.studentName, style = MaterialTheme.typography.titleMedium)
                        Text(
                            tr(
                                language,
                                "Оплачено занятий: ${sub.purchasedLessons}",
                                "Bezahlte Stunden: ${sub.purchasedLessons}"
                            )
                        )
                    }
                    // The pill's label and its `positive` styling both follow `sub.enabled`,
                    // keeping the text and the color in step.
                    StatusPill(
                        tr(
                            language,
                            if (sub.enabled) "Активен" else "Выключен",
                            if (sub.enabled) "Aktiv" else "Inaktiv"
                        ),
                        positive = sub.enabled
                    )
                }
            }
        }
        item {
            SectionHeader(
                tr(language, "Оплата за месяц", "Zahlungen im Monat"),
                snapshot.payments.size.toString()
            )
        }
        if (snapshot.payments.isEmpty()) {
            item {
                EmptyCard(tr(language, "Оплат пока нет.", "Noch keine Zahlungen."))
            }
        }
        // Payment rows are keyed by `studentId` as well. The "payment-" prefix keeps them distinct
        // from subscription keys for the same student.
        items(snapshot.payments.size, key = { "payment-${snapshot.payments[it].studentId}" }) { i ->
            val row = snapshot.payments[i]
            DiaryCard {
                Text(row.studentName, style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The amounts are shown as their raw values followed by a ruble sign, with no
                    // number formatting applied.
                    MetricCard("${row.lessonPrice} ₽", tr(language, "Цена урока", "Preis"), Modifier.weight(1f))
                    MetricCard("${row.receivedThisMonth} ₽", tr(language, "Получено", "Erhalten"), Modifier.weight(1f))
                }
                // Tapping the button stores this row in `payment`, which reopens the payment
                // editor prefilled with it.
                if (canManage) {
                    OutlinedButton(
                        onClick = { payment = row },
                        enabled = !pending,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(tr(language, "Изменить стоимость", "Preis ändern"))
                    }
                }
            }
        }
    }
}
