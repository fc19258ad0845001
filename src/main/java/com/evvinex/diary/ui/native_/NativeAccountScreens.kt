/*
 * Renders three Compose screens for the account area: a payments list per student, a menu hub, and
 * an account and settings page. Each screen wraps its content in RefreshablePage, passing the
 * shared UI state, language and refresh callback, and adds lazy-list items inside that block. All
 * data is read from one NativeDiarySnapshot. User choices such as navigation, language, theme,
 * update download and logout are passed upward through callbacks rather than handled here. Each
 * visible text is chosen through tr from a Russian and a German variant, and a private extension
 * at the end turns update status codes into text.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.model.native_.DiaryRole
import com.evvinex.diary.model.native_.NativeDiarySnapshot
import com.evvinex.diary.navigation.NativeDestination
import com.evvinex.diary.update.AppUpdateInfo

@Composable
fun SubscriptionsScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    // associateBy keeps only the last payment for each studentId. A subscription with no matching
    // payment gets null here and shows no price lines.
    val paymentsByStudent = snapshot.payments.associateBy { it.studentId }
    RefreshablePage(state, language, onRefresh, modifier) {
        // The empty card appears only when both lists are empty. If subscriptions is empty but
        // payments is not, the else branch adds zero items and the page stays blank.
        if (snapshot.subscriptions.isEmpty() && snapshot.payments.isEmpty()) {
            item { EmptyCard(tr(language, "Данных об оплатах пока нет.", "Noch keine Zahlungsdaten.")) }
        } else {
            // Items are keyed by studentId, and lazy-list keys must be unique, so each student may
            // appear in subscriptions only once.
            items(snapshot.subscriptions.size, key = { snapshot.subscriptions[it].studentId }) { index ->
                val subscription = snapshot.subscriptions[index]
                val payment = paymentsByStudent[subscription.studentId]
                DiaryCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the name all remaining width, which pushes the status
                        // pill to the row's end.
                        Text(subscription.studentName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        StatusPill(
                            if (subscription.enabled) tr(language, "Активен", "Aktiv") else tr(language, "Выключен", "Inaktiv"),
                            positive = subscription.enabled,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The purchased lesson count is shown whether or not a payment record exists.
                    Text(tr(language, "Оплачено занятий: ${subscription.purchasedLessons}", "Bezahlte Stunden: ${subscription.purchasedLessons}"))
                    // Both languages use the ruble sign, so amounts are always labelled in rubles.
                    if (payment != null) {
                        Text(
                            tr(language, "Стоимость урока: ${payment.lessonPrice} ₽", "Preis pro Stunde: ${payment.lessonPrice} ₽"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            tr(language, "Получено в этом месяце: ${payment.receivedThisMonth} ₽", "Diesen Monat erhalten: ${payment.receivedThisMonth} ₽"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MoreScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    onRefresh: () -> Unit,
    onNavigate: (NativeDestination) -> Unit,
    modifier: Modifier,
) {
    RefreshablePage(state, language, onRefresh, modifier) {
        // Each menu badge is just the size of the matching snapshot list, turned into text.
        item { MenuCard(tr(language, "Ученики", "Schüler"), snapshot.students.size.toString()) { onNavigate(NativeDestination.Students) } }
        item { MenuCard(tr(language, "Учебники", "Lehrbücher"), snapshot.books.size.toString()) { onNavigate(NativeDestination.Books) } }
        // Only teachers get the subscriptions entry. Students, parents and unknown roles see three
        // menu cards.
        if (snapshot.user.role == DiaryRole.TEACHER) {
            item {
                MenuCard(
                    tr(language, "Абонементы и оплаты", "Abos und Zahlungen"),
                    snapshot.subscriptions.size.toString(),
                ) { onNavigate(NativeDestination.Subscriptions) }
            }
        }
        // The account entry shows an arrow glyph in place of a count.
        item { MenuCard(tr(language, "Аккаунт и приложение", "Konto und App"), "›") { onNavigate(NativeDestination.Account) } }
    }
}

@Composable
fun AccountScreen(
    snapshot: NativeDiarySnapshot,
    state: NativeDiaryUiState,
    language: String,
    currentTheme: String,
    info: AppUpdateInfo?,
    updateStatus: String?,
    onRefresh: () -> Unit,
    onLanguageChange: (String) -> Unit,
    onThemeChange: (String) -> Unit,
    onDownloadUpdate: (AppUpdateInfo) -> Unit,
    onDismissUpdate: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier,
) {
    RefreshablePage(state, language, onRefresh, modifier) {
        item {
            DiaryCard {
                Text(snapshot.user.fullName, style = MaterialTheme.typography.titleLarge)
                Text(snapshot.user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Each of the four roles gets its own label, and UNKNOWN falls back to a generic
                // user label.
                val roleLabel = when (snapshot.user.role) {
                    DiaryRole.TEACHER -> tr(language, "Преподаватель", "Lehrkraft")
                    DiaryRole.STUDENT -> tr(language, "Ученик", "Schüler")
                    DiaryRole.PARENT -> tr(language, "Родитель", "Elternteil")
                    DiaryRole.UNKNOWN -> tr(language, "Пользователь", "Benutzer")
                }
                Text(roleLabel, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            DiaryCard {
                Text(tr(language, "Язык", "Sprache"), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Russian counts as selected whenever the language is not German, so any other
                    // code highlights it. The buttons always send the fixed codes "ru" or "de".
                    ChoiceButton(!AppLanguage.isGerman(language), "Русский", { onLanguageChange("ru") }, Modifier.weight(1f))
                    ChoiceButton(AppLanguage.isGerman(language), "Deutsch", { onLanguageChange("de") }, Modifier.weight(1f))
                }
            }
        }
        item {
            DiaryCard {
                Text(tr(language, "Оформление", "Design"), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // The first value of each pair is what onThemeChange receives and what
                // currentTheme is compared against. The second value is only displayed.
                val themes = listOf(
                    "light" to tr(language, "Светлая", "Hell"),
                    "dark" to tr(language, "Тёмная", "Dunkel"),
                    "blue" to tr(language, "Синяя", "Blau"),
                    "pink" to tr(language, "Розовая", "Rosa"),
                    "purple" to tr(language, "Фиолетовая", "Violett"),
                )
                // chunked(2) splits the five themes into rows of two, two and one.
                themes.chunked(2).forEach { chunk ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        chunk.forEach { (value, label) ->
                            ChoiceButton(currentTheme == value, label, { onThemeChange(value) }, Modifier.weight(1f))
                        }
                        // A row holding a single button gets a weighted spacer, so that button
                        // keeps half the width like the others.
                        if (chunk.size == 1) Spacer(Modifier.weight(1f))
                    }
                    // The gap follows every row, including the last.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        // The update offer appears only when info is present. Download hands this same info back,
        // and Later calls onDismissUpdate.
        if (info != null) {
            item {
                AccentCard(
                    tr(
                        language,
                        "Доступна версия ${info.versionName}",
                        "Version ${info.versionName} ist verfügbar",
                    ),
                    info.notes(language),
                    tr(language, "Скачать обновление", "Update laden"),
                    { onDownloadUpdate(info) },
                    tr(language, "Позже", "Später"),
                    onDismissUpdate,
                )
            }
        }
        // isNullOrBlank smart-casts updateStatus to non-null inside this branch, so the extension
        // call needs no null check.
        if (!updateStatus.isNullOrBlank()) {
            item {
                AccentCard(
                    tr(language, "Обновление", "Aktualisierung"),
                    updateStatus.localizedUpdateStatus(language),
                )
            }
        }
        item {
            // The logout button text uses the theme's error color to set it apart from the other
            // actions.
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text(
                    tr(language, "Выйти из аккаунта", "Abmelden"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * Four known status codes map to localized messages. Any other string is returned unchanged, so an
 * unknown code appears raw in the card.
 */
private fun String.localizedUpdateStatus(language: String): String =
    when (this) {
        "downloading" -> tr(language, "Обновление загружается…", "Update wird heruntergeladen…")
        "downloaded" -> tr(
            language,
            "Обновление загружено. Открываю установку.",
            "Update heruntergeladen. Installation wird geöffnet.",
        )
        "invalid" -> tr(
            language,
            "Файл обновления повреждён или не прошёл проверку.",
            "Die Update-Datei ist beschädigt oder konnte nicht verifiziert werden.",
        )
        "failed" -> tr(
            language,
            "Не удалось загрузить обновление.",
            "Das Update konnte nicht heruntergeladen werden.",
        )
        else -> this
    }
