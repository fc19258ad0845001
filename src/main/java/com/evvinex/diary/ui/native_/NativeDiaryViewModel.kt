/*
 * Holds the diary screen state for a Compose UI and runs every load and change against the server.
 * A refresh, each mutation sent through runAction and each assistant command all take a new value
 * from one shared generation counter. Each does its network work on the IO dispatcher and applies
 * its result only if no later request has replaced it. After a change, the full diary is reloaded
 * and the state is rebuilt from it. loadDiary joins the repository snapshot with JSON from
 * role-specific endpoints. While pendingActionId is set, new actions, assistant commands and
 * non-forced refreshes are refused.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evvinex.diary.data.DiaryApiClient
import com.evvinex.diary.data.DiarySessionExpiredException
import com.evvinex.diary.data.NativeDiaryMutationApi
import com.evvinex.diary.data.NativeDiaryRepository
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.LessonDraft
import com.evvinex.diary.model.native_.NativeAssistantIntent
import com.evvinex.diary.model.native_.NativeAssistantIntentParser
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.model.native_.NativeUpload
import com.evvinex.diary.model.native_.PaymentDraft
import com.evvinex.diary.model.native_.StudentDraft
import com.evvinex.diary.model.native_.SubscriptionDraft
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Factory passes only the repository, so instances it creates use the default mutation and role
 * clients.
 */
class NativeDiaryViewModel(
    private val repository: NativeDiaryRepository,
    private val mutationApi: NativeDiaryMutationApi = NativeDiaryMutationApi(),
    private val roleApi: DiaryApiClient = DiaryApiClient(),
) : ViewModel() {
    /**
     * Every update replaces the whole state object, usually through copy of the current value, so
     * Compose readers of uiState recompose on each change.
     */
    private val _uiState = mutableStateOf(NativeDiaryUiState())

    // Each request takes a new generation; results of superseded requests are dropped.
    private val requestGeneration = AtomicLong(0)
    /**
     * Only messages produced after a change follow the new language; messages already in state
     * keep the old one.
     */
    private var language: String = "ru"

    /**
     * The coroutines write back after their withContext blocks on viewModelScope's main
     * dispatcher, so each read-then-copy sees the latest state.
     */
    val uiState: NativeDiaryUiState get() = _uiState.value

    init {
        // Loading starts as soon as the model is created, with force so no guard can skip it.
        refresh(force = true)
    }

    fun refresh(force: Boolean = false) {
        // A second tap during a refresh or an action is ignored; only forced calls, such as the
        // one in init, pass.
        if ((uiState.isRefreshing || uiState.pendingActionId != null) && !force) return
        // Taking a new generation also makes any running action or assistant call discard its
        // result.
        val generation = requestGeneration.incrementAndGet()
        // isInitialLoading is set only when there is no snapshot yet, so a later refresh keeps the
        // current data on screen.
        _uiState.value = uiState.copy(
            isInitialLoading = uiState.snapshot == null,
            isRefreshing = true,
            errorMessage = null,
            sessionExpired = false,
        )
        viewModelScope.launch {
            // runCatching turns any exception from the repository or the role endpoints into a
            // Result, so failures reach the error branch instead of the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { loadDiary() } }
            // The result is dropped if reset, an action or another refresh started meanwhile.
            if (requestGeneration.get() != generation) return@launch
            // Success replaces the state wholesale, which also clears actionMessage and the
            // assistant fields. Failure keeps the old snapshot and lessons on screen next to the
            // error.
            _uiState.value = result.fold(
                onSuccess = { diary -> diary.toUiState() },
                onFailure = { error ->
                    uiState.copy(
                        isInitialLoading = false,
                        isRefreshing = false,
                        errorMessage = error.friendlyMessage(),
                        sessionExpired = error is DiarySessionExpiredException,
                    )
                },
            )
        }
    }

    fun reset() {
        // Bumping the generation makes any in-flight result get thrown away. No new load starts
        // here.
        requestGeneration.incrementAndGet()
        _uiState.value = NativeDiaryUiState()
    }

    fun setLanguage(value: String) {
        // The stored value is normalized first, so tr can compare it directly with
        // AppLanguage.isGerman.
        language = AppLanguage.normalize(value)
    }

    fun saveStudent(draft: StudentDraft) {
        // The id becomes pendingActionId. Ids that carry the entity id, as in deletes, differ from
        // item to item, while this one is the same for every save.
        runAction("student-save", tr("Ученик сохранён.", "Schüler gespeichert.")) {
            mutationApi.saveStudent(draft)
        }
    }

    fun deleteStudent(studentId: String) {
        runAction("student-delete-$studentId", tr("Ученик удалён.", "Schüler gelöscht.")) {
            mutationApi.deleteStudent(studentId)
        }
    }

    fun addLesson(draft: LessonDraft) {
        runAction("lesson-add", tr("Занятие добавлено.", "Unterricht hinzugefügt.")) {
            mutationApi.addLesson(draft)
        }
    }

    fun cancelEvent(eventId: String) {
        runAction("event-cancel-$eventId", tr("Занятие отменено.", "Unterricht abgesagt.")) {
            mutationApi.cancelEvent(eventId)
        }
    }

    fun updateSubscription(draft: SubscriptionDraft) {
        runAction("subscription", tr("Абонемент обновлён.", "Abo aktualisiert.")) {
            mutationApi.updateSubscription(draft)
        }
    }

    fun updatePayment(draft: PaymentDraft) {
        runAction("payment", tr("Оплата обновлена.", "Zahlung aktualisiert.")) {
            mutationApi.updatePayment(draft)
        }
    }

    fun requestReschedule(eventId: String, date: String, time: String, endTime: String) {
        runAction(
            "reschedule-$eventId",
            tr("Запрос на перенос отправлен преподавателю.", "Verschiebungsanfrage an die Lehrkraft gesendet."),
        ) {
            mutationApi.requestReschedule(eventId, date, time, endTime)
        }
    }

    fun decideReschedule(requestId: String, approve: Boolean) {
        val message = if (approve) {
            tr("Перенос одобрен.", "Verschiebung bestätigt.")
        } else {
            tr("Заявка отклонена.", "Anfrage abgelehnt.")
        }
        // Unlike the other actions, the raw request id is used as the pending id, with no prefix.
        runAction(requestId, message) { mutationApi.decideReschedule(requestId, approve) }
    }

    fun submitHomework(lessonId: String, text: String, files: List<NativeUpload>) {
        // With isUpload the progress starts at 0, and postProgress receives the upload's progress
        // callbacks.
        runAction(
            "homework-$lessonId",
            tr("Домашняя работа сохранена.", "Hausaufgabe gespeichert."),
            isUpload = true,
        ) { mutationApi.submitHomework(lessonId, text, files, ::postProgress) }
    }

    fun deleteHomework(submissionId: String) {
        runAction(
            "homework-delete-$submissionId",
            tr("Домашняя работа удалена.", "Hausaufgabe gelöscht."),
        ) { mutationApi.deleteHomework(submissionId) }
    }

    fun saveFeedback(submissionId: String, text: String, files: List<NativeUpload>) {
        runAction(
            "feedback-$submissionId",
            tr("Комментарий сохранён.", "Kommentar gespeichert."),
            isUpload = true,
        ) { mutationApi.saveFeedback(submissionId, text, files, ::postProgress) }
    }

    fun setHomeworkChecked(submissionId: String, checked: Boolean) {
        val message = if (checked) {
            tr("Работа отмечена проверенной.", "Arbeit als geprüft markiert.")
        } else {
            tr("Работа возвращена в непроверенные.", "Arbeit als ungeprüft markiert.")
        }
        runAction("checked-$submissionId", message) {
            mutationApi.setHomeworkChecked(submissionId, checked)
        }
    }

    fun uploadBook(name: String, file: NativeUpload) {
        // The same action id is used for every book upload, so the pending id does not tell one
        // book from another.
        runAction(
            "book-upload",
            tr("Учебник загружен.", "Lehrbuch hochgeladen."),
            isUpload = true,
        ) { mutationApi.uploadBook(name, file = file, onProgress = ::postProgress) }
    }

    fun deleteBook(bookId: String) {
        runAction("book-delete-$bookId", tr("Учебник удалён.", "Lehrbuch gelöscht.")) {
            mutationApi.deleteBook(bookId)
        }
    }

    fun runAssistant(command: String) {
        // Without a loaded snapshot the command is dropped silently, because students and books
        // are resolved from it.
        val snapshot = uiState.snapshot ?: return
        // A blank command, or any action already running, is ignored.
        if (command.isBlank() || uiState.pendingActionId != null) return
        val generation = requestGeneration.incrementAndGet()
        // assistantResult is cleared to empty so the previous answer disappears while the new one
        // is computed.
        _uiState.value = uiState.copy(
            pendingActionId = "assistant",
            isRefreshing = false,
            errorMessage = null,
            assistantResult = "",
        )
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    // The server turns the free-text command into a response. The parser maps that
                    // response to an intent, and executeAssistantIntent runs any mutation
                    // synchronously on this IO thread.
                    val response = mutationApi.assistantIntent(command, snapshot)
                    val result = executeAssistantIntent(NativeAssistantIntentParser.parse(response), snapshot)
                    // The reload shares the runCatching and the generation check below, as in runAction.
                    val diary = if (result.changed) {
                        loadDiary()
                    } else {
                        null
                    }
                    result to diary
                }
            }
            if (requestGeneration.get() != generation) return@launch
            // When the diary was reloaded, the rebuilt state already has pendingActionId back at
            // its default. Otherwise it is cleared on the current state. Navigation and theme then
            // stay set until consumeAssistantDirectives.
            outcome.fold(
                onSuccess = { (result, diary) ->
                    val state = diary?.toUiState() ?: uiState.copy(pendingActionId = null)
                    _uiState.value = state.copy(
                        assistantResult = result.message,
                        assistantNavigation = result.navigation,
                        assistantTheme = result.theme,
                    )
                },
                onFailure = { error ->
                    _uiState.value = uiState.copy(
                        pendingActionId = null,
                        errorMessage = error.friendlyMessage(),
                        sessionExpired = error is DiarySessionExpiredException,
                    )
                },
            )
        }
    }

    fun consumeAssistantDirectives() {
        // Resetting the directives to empty keeps the UI from applying the same navigation or
        // theme twice. The assistant's text reply stays.
        _uiState.value = uiState.copy(assistantNavigation = "", assistantTheme = "")
    }

    fun clearActionMessage() {
        // Only the success message is cleared; errorMessage is left untouched.
        _uiState.value = uiState.copy(actionMessage = null)
    }

    private fun runAction(
        id: String,
        message: String,
        isUpload: Boolean = false,
        action: () -> JSONObject,
    ) {
        // There is no queue: a second action started while one is pending is dropped without
        // notice.
        if (uiState.pendingActionId != null) return
        val generation = requestGeneration.incrementAndGet()
        _uiState.value = uiState.copy(
            pendingActionId = id,
            // A refresh still in flight is superseded by the generation above and never ends, so
            // its flag ends here.
            isRefreshing = false,
            uploadProgress = if (isUpload) 0 else null,
            errorMessage = null,
            actionMessage = null,
        )
        // The mutation and the reload share one runCatching. If the mutation throws, no reload
        // happens. If the reload fails after a mutation succeeded, the error is shown even though
        // the server already changed.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    action()
                    loadDiary()
                }
            }
            // A result from a superseded generation is discarded, so a reset or a forced refresh
            // wins over it.
            if (requestGeneration.get() != generation) return@launch
            // On success the state is rebuilt from the loaded diary. Every field that toUiState
            // does not set, including pendingActionId, uploadProgress and the assistant fields, returns
            // to its NativeDiaryUiState default.
            _uiState.value = result.fold(
                onSuccess = { diary ->
                    diary.toUiState().copy(actionMessage = message)
                },
                onFailure = { error ->
                    uiState.copy(
                        pendingActionId = null,
                        uploadProgress = null,
                        errorMessage = error.friendlyMessage(),
                        sessionExpired = error is DiarySessionExpiredException,
                    )
                },
            )
        }
    }

    /**
     * The upload reports from a background thread, so the write goes to the main dispatcher.
     * Values are clamped, so 130 becomes 100 and -5 becomes 0.
     */
    private fun postProgress(value: Int) {
        viewModelScope.launch(Dispatchers.Main.immediate) {
            _uiState.value = uiState.copy(uploadProgress = value.coerceIn(0, 100))
        }
    }

    /**
     * Runs on the IO dispatcher. Exceptions from the repository or from roleApi propagate to the
     * caller's runCatching.
     */
    private fun loadDiary(): LoadedDiary {
        val snapshot = repository.load()
        // Each role yields a pair: a state root holding lessons, plus a homework root that may be
        // null.
        val (stateRoot, homeworkRoot) = when (snapshot.user.role) {
            DiaryRole.TEACHER -> {
                // The teacher response may wrap its data in a "state" object. When that key is
                // missing, the whole response is used.
                val full = roleApi.get("/api/state")
                (full.optJSONObject("state") ?: full) to roleApi.get("/api/homework")
            }
            DiaryRole.STUDENT ->
                roleApi.get("/api/student-state") to roleApi.get("/api/homework/my")
            DiaryRole.PARENT -> {
                // Parents get both parts from one request, with homework nested under the
                // "homework" key.
                val parentState = roleApi.get("/api/parent-state")
                parentState to parentState.optJSONObject("homework")
            }
            // An unknown role gets an empty root and no homework, so lessons and homeworkMeta come
            // out empty.
            DiaryRole.UNKNOWN -> JSONObject() to null
        }
        // Student names are looked up by id from the snapshot, not from the lesson JSON.
        val names = snapshot.students.associate { it.id to it.name }
        // Used when a lesson has no studentId, or when the snapshot has no name for that id: the
        // root "student" object then supplies the id and the name.
        val fallbackStudent = stateRoot.optJSONObject("student")
        val lessons = stateRoot.optJSONArray("lessons").jsonObjects()
            .map { item ->
                val studentId = item.optString("studentId").ifBlank { fallbackStudent?.optString("id") ?: "" }
                NativeLessonItem(
                    id = item.optString("id"),
                    studentId = studentId,
                    studentName = names[studentId].orEmpty().ifBlank { fallbackStudent?.optString("name").orEmpty() },
                    bookId = item.optString("bookId"),
                    date = item.optString("date"),
                    homework = item.optString("hw"),
                    stoppedAt = item.optString("stop"),
                )
            }
            .filter { it.id.isNotBlank() }
            .sortedByDescending { it.date }
        // Submissions are keyed by id, and a later duplicate id overwrites an earlier one. Entries
        // with blank ids all fall onto one empty key, which the filter below removes.
        val homeworkMeta = homeworkRoot?.optJSONArray("submissions").jsonObjects()
            .associate { item ->
                item.optString("id") to NativeHomeworkMeta(
                    id = item.optString("id"),
                    lessonId = item.optString("lessonId"),
                    feedbackText = item.optJSONObject("feedback")?.optString("text").orEmpty(),
                )
            }
            .filterKeys { it.isNotBlank() }
        // Lessons without an id are already gone. The rest are sorted newest first by comparing
        // date strings, which matches date order only for fixed-width year-month-day text.
        return LoadedDiary(snapshot, lessons, homeworkMeta)
    }

    /**
     * Returns the first student in snapshot order for which any of the three tests holds. For
     * "ann", a "Joanna" listed before "Ann" wins. An empty name matches the first student, because
     * every name contains empty text.
     */
    private fun findStudent(snapshot: NativeDiarySnapshot, name: String) =
        snapshot.students.firstOrNull {
            it.name.equals(name, ignoreCase = true) ||
                it.name.contains(name, ignoreCase = true) ||
                name.contains(it.name, ignoreCase = true)
        }

    /**
     * Runs inside runAssistant's runCatching on the IO thread. Any thrown error, including the
     * error() calls here, becomes the shown error message.
     */
    private fun executeAssistantIntent(
        intent: NativeAssistantIntent,
        snapshot: NativeDiarySnapshot,
    ): AssistantOutcome = when (intent) {
        is NativeAssistantIntent.Navigate -> AssistantOutcome(
            message = tr("Открываю раздел.", "Bereich wird geöffnet."),
            navigation = intent.section,
        )
        is NativeAssistantIntent.Theme -> AssistantOutcome(
            message = tr("Меняю оформление.", "Darstellung wird geändert."),
            theme = intent.theme,
        )
        is NativeAssistantIntent.AddStudent -> {
            // The draft has no id, so this saves the name and e-mail without naming an existing
            // student.
            mutationApi.saveStudent(StudentDraft(name = intent.name, email = intent.email))
            AssistantOutcome(
                message = tr("Ученик ${intent.name} добавлен.", "Schüler ${intent.name} hinzugefügt."),
                changed = true,
            )
        }
        is NativeAssistantIntent.DeleteStudent -> {
            // error() throws an IllegalStateException whose localized text friendlyMessage shows
            // unchanged.
            val student = findStudent(snapshot, intent.target)
                ?: error(tr("Ученик не найден.", "Schüler nicht gefunden."))
            mutationApi.deleteStudent(student.id)
            AssistantOutcome(
                message = tr("Ученик ${student.name} удалён.", "Schüler ${student.name} gelöscht."),
                changed = true,
            )
        }
        is NativeAssistantIntent.AddLesson -> {
            val student = findStudent(snapshot, intent.target)
                ?: error(tr("Ученик не найден.", "Schüler nicht gefunden."))
            // The book is optional: if no name matches, the lesson is sent with an empty bookId.
            // An empty book text matches the first book.
            val book = snapshot.books.firstOrNull { it.name.contains(intent.book, ignoreCase = true) }
            // Takes the first group of four, two and two digits joined by hyphens anywhere in the
            // free text, without checking that it is a real date. Without one, the device's
            // current date is used.
            val date = Regex("""\d{4}-\d{2}-\d{2}""").find(intent.dateText)?.value
                ?: LocalDate.now().toString()
            mutationApi.addLesson(
                LessonDraft(
                    studentId = student.id,
                    bookId = book?.id.orEmpty(),
                    date = date,
                    homework = intent.homework,
                    stoppedAt = intent.stoppedAt,
                    gameLinks = intent.gameLinks.lines(),
                ),
            )
            AssistantOutcome(
                message = tr(
                    "Занятие для ${student.name} добавлено.",
                    "Unterricht für ${student.name} hinzugefügt.",
                ),
                changed = true,
            )
        }
        is NativeAssistantIntent.AddSubscription -> {
            val student = findStudent(snapshot, intent.target)
                ?: error(tr("Ученик не найден.", "Schüler nicht gefunden."))
            // Same date rule as for lessons: the first digit group found, or the current date.
            val date = Regex("""\d{4}-\d{2}-\d{2}""").find(intent.dateText)?.value
                ?: LocalDate.now().toString()
            mutationApi.updateSubscription(
                SubscriptionDraft(
                    studentId = student.id,
                    enabled = true,
                    count = intent.count,
                    date = date,
                    note = intent.note,
                ),
            )
            AssistantOutcome(
                message = tr("Абонемент ${student.name} обновлён.", "Abo für ${student.name} aktualisiert."),
                changed = true,
            )
        }
        is NativeAssistantIntent.ToggleSubscription -> {
            val student = findStudent(snapshot, intent.target)
                ?: error(tr("Ученик не найден.", "Schüler nicht gefunden."))
            // Only the enabled flag matters here; count is sent as 0.
            mutationApi.updateSubscription(
                SubscriptionDraft(student.id, enabled = intent.enabled, count = 0),
            )
            AssistantOutcome(
                message = tr(
                    "Статус абонемента ${student.name} изменён.",
                    "Abo-Status für ${student.name} geändert.",
                ),
                changed = true,
            )
        }
        is NativeAssistantIntent.SocialLink -> {
            val student = findStudent(snapshot, intent.target)
                ?: error(tr("Ученик не найден.", "Schüler nicht gefunden."))
            // A clear request sends empty text for the chosen field instead of a link.
            val value = if (intent.clear) "" else intent.link
            // The current name, e-mail, kind and meeting link are resent. Only the one social
            // field matching both provider and audience gets the value, and the other three are
            // null. For provider "ok" and audience "parent", only parentOkProfileUrl is set.
            mutationApi.saveStudent(
                StudentDraft(
                    id = student.id,
                    name = student.name,
                    email = student.email,
                    kind = student.kind,
                    telemostLink = student.telemostLink,
                    vkProfileUrl = if (intent.provider == "vk" && intent.audience == "student") value else null,
                    okProfileUrl = if (intent.provider == "ok" && intent.audience == "student") value else null,
                    parentVkProfileUrl = if (intent.provider == "vk" && intent.audience == "parent") value else null,
                    parentOkProfileUrl = if (intent.provider == "ok" && intent.audience == "parent") value else null,
                ),
            )
            AssistantOutcome(
                message = tr(
                    "Социальный вход для ${student.name} обновлён.",
                    "Social Login für ${student.name} aktualisiert.",
                ),
                changed = true,
            )
        }
        is NativeAssistantIntent.LegacySchedule -> AssistantOutcome(
            message = tr(
                "Для постоянного расписания используется Яндекс Календарь; разовые переносы доступны в календаре приложения.",
                "Der dauerhafte Stundenplan wird über Yandex Kalender verwaltet; einzelne Verschiebungen sind im App-Kalender möglich.",
            ),
        )
        // A Cyrillic reply cannot be shown as is in the German interface.
        is NativeAssistantIntent.Unsupported -> AssistantOutcome(
            message = if (
                AppLanguage.isGerman(language) &&
                intent.reply.any { it in 'А'..'я' || it == 'ё' || it == 'Ё' }
            ) {
                "Dieser Befehl wird in der App noch nicht unterstützt."
            } else {
                // In Russian, or when the reply has no Cyrillic letter, the server reply is shown
                // unchanged. The range А..я does not include ё and Ё, hence the two extra checks.
                intent.reply
            },
        )
    }

    /**
     * Builds a fresh state, so every other field, including pendingActionId, messages and
     * assistant fields, falls back to its default.
     */
    private fun LoadedDiary.toUiState(): NativeDiaryUiState = NativeDiaryUiState(
        snapshot = snapshot,
        lessons = lessons,
        homeworkMeta = homeworkMeta,
        isInitialLoading = false,
        isRefreshing = false,
    )

    private fun Throwable.friendlyMessage(): String = when {
        // The session check comes first, so this exception gets the sign-in text even if it is
        // also an IOException.
        this is DiarySessionExpiredException ->
            tr("Сессия завершена. Войдите снова.", "Sitzung beendet. Bitte erneut anmelden.")
        // Any other I/O failure is reported as a connection problem, whatever its own message
        // says.
        this is IOException -> tr(
            "Не удалось обновить данные. Проверьте подключение к интернету.",
            "Daten konnten nicht aktualisiert werden. Bitte Internetverbindung prüfen.",
        )
        else -> message?.takeIf { it.isNotBlank() }
            ?: tr("Не удалось загрузить данные.", "Daten konnten nicht geladen werden.")
    }

    /**
     * Every language that is not German gets the Russian text.
     */
    private fun tr(russian: String, german: String): String =
        if (AppLanguage.isGerman(language)) german else russian

    /**
     * changed makes runAssistant reload the diary. Empty navigation or theme means there is no
     * directive to apply.
     */
    private data class AssistantOutcome(
        val message: String,
        val changed: Boolean = false,
        val navigation: String = "",
        val theme: String = "",
    )

    class Factory(private val repository: NativeDiaryRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException when asked for any other ViewModel class, so the
            // unchecked cast below cannot be reached with a wrong type.
            require(modelClass.isAssignableFrom(NativeDiaryViewModel::class.java))
            return NativeDiaryViewModel(repository) as T
        }
    }
}
