/*
 * Builds the top-level Compose UI of the native diary from NativeDiaryViewModel's uiState and a
 * remembered NativeNavigator. It picks either a wide shell or a Scaffold with top and bottom bars,
 * and DestinationHostV1 routes the current destination to its screen. Flags for the assistant and
 * lesson-editor dialogs sit beside the navigator, and one BackHandler closes those dialogs before
 * it pops navigation. Effects keyed on uiState sign the user out on session expiry and turn action
 * messages into snackbars. Assistant directives change the theme or section, or open the editor,
 * and are then consumed. RefreshablePage gives section screens a shared pull-to-refresh list with
 * an error banner.
 */
package com.evvinex.diary.ui.native_

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.navigation.NativeDestination
import com.evvinex.diary.navigation.NativeNavigator
import com.evvinex.diary.update.AppUpdateInfo
import com.evvinex.diary.webview.MaterialWebViewScreen

/**
 * Language, theme and update state arrive as parameters, and changes to them leave through the
 * callbacks; only navigation, dialog flags and the snackbar host are held here.
 */
@Composable
fun NativeDiaryApp(
    viewModel: NativeDiaryViewModel,
    language: String,
    theme: String,
    availableUpdate: AppUpdateInfo?,
    updateStatus: String?,
    onLanguageChange: (String) -> Unit,
    onThemeChange: (String) -> Unit,
    onUpdateDownload: (AppUpdateInfo) -> Unit,
    onUpdateDismiss: () -> Unit,
    onExternalLink: (String) -> Unit,
    onSignOut: () -> Unit,
) {
    // Remembered so the same navigator lives as long as this composable stays in composition; its
    // current destination drives layout, bars and content below.
    val navigator = remember { NativeNavigator() }
    val uiState = viewModel.uiState
    val snapshot = uiState.snapshot
    val destination = navigator.current
    // Uses the full name when it is non-blank, otherwise a role label in the chosen language.
    // Yields an empty string when there is no snapshot or user, which hides the name line and
    // avatar in the top bar.
    val userName = snapshot?.user?.let { user ->
        user.fullName.ifBlank {
            when (user.role) {
                DiaryRole.TEACHER -> tr(language, "Преподаватель", "Lehrkraft")
                DiaryRole.STUDENT -> tr(language, "Ученик", "Schüler")
                DiaryRole.PARENT -> tr(language, "Родитель", "Elternteil")
                DiaryRole.UNKNOWN -> tr(language, "Пользователь", "Benutzer")
            }
        }
    }.orEmpty()
    // All three conditions must hold. For example, 900 dp on Calendar with loaded data gives the
    // wide shell, while the same width on a Material page or before any snapshot falls back to the
    // Scaffold.
    val isWide = LocalConfiguration.current.screenWidthDp >= 840 &&
        destination !is NativeDestination.Material && snapshot != null
    val snackbarHostState = remember { SnackbarHostState() }
    var showAssistant by remember { mutableStateOf(false) }
    var showEditor by remember { mutableStateOf(false) }
    // Back is intercepted only when a dialog can be closed or the navigator can pop; otherwise the
    // system handles back itself.
    val backEnabled = navigator.canGoBack || showAssistant || showEditor

    BackHandler(enabled = backEnabled) {
        // Order matters: the assistant closes first, then the editor, and only then does
        // navigation pop. Both flags can be true together, because a directive can set showEditor
        // while the assistant is open.
        when {
            showAssistant -> showAssistant = false
            showEditor -> showEditor = false
            else -> navigator.back()
        }
    }

    // Keyed on the flag, so the effect reruns each time it changes, and signs out only when it
    // becomes true.
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) onSignOut()
    }

    // Passes the host's language into the view model on first composition and again whenever it
    // changes.
    LaunchedEffect(language) {
        viewModel.setLanguage(language)
    }

    // showSnackbar suspends until the snackbar goes away, so the message is cleared only after it
    // was shown. If actionMessage changes first, the effect is cancelled and restarts with the new
    // text.
    LaunchedEffect(uiState.actionMessage) {
        uiState.actionMessage
            ?.takeIf { it.isNotBlank() }
            ?.let { message ->
                snackbarHostState.showSnackbar(message)
                viewModel.clearActionMessage()
            }
    }

    // Applies the theme first, then the section, then the editor request, so a single directive
    // can do all three.
    LaunchedEffect(uiState.assistantNavigation, uiState.assistantTheme) {
        if (uiState.assistantTheme.isNotBlank()) onThemeChange(uiState.assistantTheme)
        // The mapping trims and lowercases the section, so " Homework" reaches Homework. Unknown
        // values, including "lesson_add", give null and leave navigation untouched.
        assistantDestination(uiState.assistantNavigation)?.let(navigator::replaceRoot)
        if (uiState.assistantNavigation == "lesson_add") showEditor = true
        // Consumes only when something was set, so the blank idle state never triggers a consume
        // call.
        if (uiState.assistantNavigation.isNotBlank() || uiState.assistantTheme.isNotBlank()) {
            viewModel.consumeAssistantDirectives()
        }
    }

    // Shows as pending only while the running action id is "assistant"; other actions don't affect
    // it.
    if (showAssistant) {
        AssistantDialog(
            language = language,
            pending = uiState.pendingActionId == "assistant",
            result = uiState.assistantResult,
            onDismiss = { showAssistant = false },
            onSubmit = viewModel::runAssistant,
        )
    }
    // Needs the snapshot's students and books. Without a snapshot the flag can stay true with no
    // dialog shown. Pending is reported for any running action, not only the lesson save. onSave
    // closes the dialog right after calling addLesson, without waiting for its result.
    if (showEditor && snapshot != null) {
        LessonEditorDialog(
            students = snapshot.students,
            books = snapshot.books,
            language = language,
            pending = uiState.pendingActionId != null,
            onDismiss = { showEditor = false },
            onSave = {
                viewModel.addLesson(it)
                showEditor = false
            },
        )
    }

    // snapshot!! holds because this lambda is invoked only on the wide path, which requires a
    // snapshot, or in the Scaffold's else branch, reached only when snapshot is non-null.
    val content: @Composable (Modifier) -> Unit = { modifier ->
        DestinationHostV1(
            destination = destination,
            snapshot = snapshot!!,
            state = uiState,
            language = language,
            currentTheme = theme,
            info = availableUpdate,
            updateStatus = updateStatus,
            model = viewModel,
            navigator = navigator,
            onLanguageChange = onLanguageChange,
            onThemeChange = onThemeChange,
            onDownloadUpdate = onUpdateDownload,
            onDismissUpdate = onUpdateDismiss,
            onOpenExternal = onExternalLink,
            onLogout = onSignOut,
            modifier = modifier,
        )
    }

    // The gradient is painted behind everything, and the Scaffold's transparent container lets it
    // show through.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.38f),
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.10f),
                    ),
                ),
            ),
    ) {
        // The wide shell navigates with replaceRoot like the bottom bar, and gets back handling
        // from the navigator directly.
        if (isWide) {
            WideDiaryShell(
                snapshot = requireNotNull(snapshot),
                destination = destination,
                language = language,
                canGoBack = navigator.canGoBack,
                onBack = navigator::back,
                onNavigate = navigator::replaceRoot,
            ) { content(Modifier.fillMaxSize()) }
        } else {
            // Used on narrow screens and whenever the wide conditions fail, including during
            // loading, on errors and on Material pages.
            Scaffold(
                topBar = {
                    NativeTopBar(
                        title = destinationTitle(destination, language),
                        userName = userName,
                        canGoBack = navigator.canGoBack,
                        onBack = navigator::back,
                    )
                },
                bottomBar = {
                    if (destination !is NativeDestination.Material) {
                        // Not shown on Material pages; every other destination gets the four-tab
                        // bar.
                        NativeBottomBar(
                            destination = destination,
                            language = language,
                            onNavigate = navigator::replaceRoot,
                        )
                    }
                },
                containerColor = Color.Transparent,
            ) { padding ->
                when {
                    // The spinner shows only on the first load with no data; once a snapshot
                    // exists, later loads keep showing it.
                    uiState.isInitialLoading && snapshot == null ->
                        LoadingState(language, Modifier.padding(padding))
                    // With no snapshot and no initial load running, a full-screen error appears.
                    // Its retry calls refresh(true), while pull-to-refresh pages call refresh()
                    // with no argument.
                    snapshot == null ->
                        ErrorState(
                            message = uiState.errorMessage.orEmpty(),
                            language = language,
                            onRetry = { viewModel.refresh(true) },
                            modifier = Modifier.padding(padding),
                        )
                    else -> content(Modifier.padding(padding))
                }
            }
        }

        // Teacher-only actions float over either layout but are never shown on a Material page.
        // The role check needs a snapshot, so the editor these buttons open always has data.
        if (snapshot?.user?.role == DiaryRole.TEACHER && destination !is NativeDestination.Material) {
            Column(
                Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 18.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Opens the assistant dialog; closing it goes through its onDismiss or the back
                // handler.
                FloatingActionButton(
                    onClick = { showAssistant = true },
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                ) {
                    DiaryVectorIcon(
                        kind = DiaryIconKind.Assistant,
                        contentDescription = null,
                    )
                }
                // Opens the lesson editor dialog defined above.
                FloatingActionButton(onClick = { showEditor = true }) {
                    DiaryVectorIcon(
                        kind = DiaryIconKind.Lesson,
                        contentDescription = null,
                    )
                }
            }
        }
        // Placed last in the Box, so snackbars draw above the floating buttons. The bottom padding
        // lifts them off the screen edge.
        SnackbarHost(
            snackbarHostState,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 88.dp),
        )
    }
}

/**
 * Maps each destination to its screen and passes view-model method references as action callbacks.
 * Every screen receives the same snapshot, state, language and modifier.
 */
@Composable
private fun DestinationHostV1(
    destination: NativeDestination,
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    currentTheme: String,
    info: AppUpdateInfo?,
    updateStatus: String?,
    model: NativeDiaryViewModel,
    navigator: NativeNavigator,
    onLanguageChange: (String) -> Unit,
    onThemeChange: (String) -> Unit,
    onDownloadUpdate: (AppUpdateInfo) -> Unit,
    onDismissUpdate: () -> Unit,
    onOpenExternal: (String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier,
) {
    // Calls refresh with its default arguments; this is the pull-to-refresh action handed to every
    // section screen.
    val refresh = { model.refresh() }
    when (destination) {
        // Home and More get navigator::navigate, not replaceRoot, so the targets they open go
        // through the navigator's navigate call.
        NativeDestination.Home -> HomeScreen(
            snapshot, state, language, refresh, navigator::navigate, onOpenExternal,
            model::decideReschedule, modifier,
        )
        NativeDestination.Calendar -> V1CalendarScreen(
            snapshot, state, language, refresh, model::cancelEvent,
            model::requestReschedule, model::decideReschedule, modifier,
        )
        NativeDestination.Homework -> V1HomeworkScreen(
            snapshot, state, language, refresh, model::submitHomework,
            model::deleteHomework, model::saveFeedback, model::setHomeworkChecked, modifier,
        )
        NativeDestination.Students -> V1StudentsScreen(
            snapshot, state, language, refresh, model::saveStudent, model::deleteStudent, modifier,
        )
        // Opening a book wraps it in a Material destination and navigates to it, which hides the
        // bottom bar and the teacher buttons.
        NativeDestination.Books -> V1BooksScreen(
            snapshot, state, language, refresh,
            { navigator.navigate(NativeDestination.Material(it)) },
            model::uploadBook, model::deleteBook, modifier,
        )
        NativeDestination.Subscriptions -> V1SubscriptionsScreen(
            snapshot, state, language, refresh, model::updateSubscription, model::updatePayment, modifier,
        )
        NativeDestination.Account -> AccountScreen(
            snapshot, state, language, currentTheme, info, updateStatus, refresh,
            onLanguageChange, onThemeChange, onDownloadUpdate, onDismissUpdate, onLogout, modifier,
        )
        NativeDestination.More -> MoreScreen(
            snapshot, state, language, refresh, navigator::navigate, modifier,
        )
        is NativeDestination.Material -> MaterialWebViewScreen(
            destination.book, language, onOpenExternal, modifier.fillMaxSize(),
        )
    }
}

/**
 * Turns an assistant section name into a destination, accepting aliases (for example "payments" or
 * "subscriptions" map to Subscriptions). It returns null for anything else, and More has no alias.
 */
private fun assistantDestination(section: String): NativeDestination? = when (section.trim().lowercase()) {
    "calendar" -> NativeDestination.Calendar
    "home", "main" -> NativeDestination.Home
    "homeworks", "homework" -> NativeDestination.Homework
    "students" -> NativeDestination.Students
    "materials", "books" -> NativeDestination.Books
    "payments", "subscriptions" -> NativeDestination.Subscriptions
    "settings", "account" -> NativeDestination.Account
    else -> null
}

/**
 * Wraps a section's list items in pull-to-refresh. The indicator follows state.isRefreshing, and
 * swiping calls onRefresh.
 */
@Composable
fun RefreshablePage(
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: LazyListScope.() -> Unit,
) {
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Adds an error banner as the first item only when errorMessage is non-blank; its
            // retry uses the same onRefresh.
            state.errorMessage?.takeIf { it.isNotBlank() }?.let { error ->
                item {
                    // For German the raw error text is replaced by one fixed German sentence;
                    // other languages show the error as received.
                    ErrorBanner(
                        if (AppLanguage.isGerman(language)) {
                            "Die Daten konnten nicht aktualisiert werden."
                        } else error,
                        onRefresh,
                        language,
                    )
                }
            }
            content()
            // The trailing spacer leaves room after the last item so it isn't flush with the list
            // end.
            item { Spacer(Modifier.height(18.dp)) }
        }
    }
}

/**
 * Floating rounded header. The leading badge doubles as the back button, and the title and user
 * name are each cut to one line with an ellipsis.
 */
@Composable
private fun NativeTopBar(
    title: String,
    userName: String,
    canGoBack: Boolean,
    onBack: () -> Boolean,
) {
    Surface(
        modifier = Modifier.statusBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp),
        shape = RoundedCornerShape(26.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With back available the badge becomes a circular back button; otherwise it is a
            // rounded primary-coloured book badge.
            Surface(
                shape = if (canGoBack) CircleShape else RoundedCornerShape(14.dp),
                color = if (canGoBack) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primary,
                onClick = { if (canGoBack) onBack() },
            ) {
                DiaryVectorIcon(
                    kind = if (canGoBack) DiaryIconKind.Back else DiaryIconKind.Book,
                    contentDescription = if (canGoBack) "Back" else null,
                    modifier = Modifier.padding(10.dp).size(22.dp),
                    tint = if (canGoBack) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onPrimary
                    },
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (userName.isNotBlank()) {
                    Text(
                        userName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The avatar appears only with a non-blank name and shows its first non-space
            // character uppercased, e.g. " anna" gives "A".
            if (userName.isNotBlank()) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        Text(
                            userName.trim().firstOrNull()?.uppercase() ?: "Д",
                            fontWeight = FontWeight.ExtraBold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Four equal-width tabs, each calling onNavigate with its target. The caller passes replaceRoot,
 * so tabs swap the root destination.
 */
@Composable
private fun NativeBottomBar(
    destination: NativeDestination,
    language: String,
    onNavigate: (NativeDestination) -> Unit,
) {
    // Only Home, Calendar, Homework and More have tabs; the other sections are reached from the
    // More screen.
    val items = listOf(
        BottomSection(
            NativeDestination.Home,
            DiaryIconKind.Home,
            tr(language, "Главная", "Start"),
        ),
        BottomSection(
            NativeDestination.Calendar,
            DiaryIconKind.Calendar,
            tr(language, "Календарь", "Kalender"),
        ),
        BottomSection(
            NativeDestination.Homework,
            DiaryIconKind.Homework,
            tr(language, "Домашки", "Aufgaben"),
        ),
        BottomSection(
            NativeDestination.More,
            DiaryIconKind.More,
            tr(language, "Ещё", "Mehr"),
        ),
    )
    Surface(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp).navigationBarsPadding(),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
        tonalElevation = 5.dp,
        shadowElevation = 12.dp,
    ) {
        Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items.forEach { item ->
                // "More" stays selected for every destination outside the first three tabs
                val selected = if (item.target == NativeDestination.More) {
                    // For example, on Students, Books or Account none of the first three tabs
                    // matches, so More is highlighted instead.
                    destination !in setOf(
                        NativeDestination.Home,
                        NativeDestination.Calendar,
                        NativeDestination.Homework,
                    )
                } else destination == item.target
                // weight(1f) gives each tab the same width. The clip comes before background and
                // clickable, so both the highlight and the ripple keep the rounded shape.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (selected) {
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                Color.Transparent
                            },
                        )
                        .clickable { onNavigate(item.target) }
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    DiaryVectorIcon(
                        kind = item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(22.dp),
                        tint = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Text(
                        item.label,
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
