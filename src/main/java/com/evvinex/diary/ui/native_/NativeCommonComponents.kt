/*
 * Small stateless composables shared by the native screens, plus tr, which picks the Russian or
 * German string for a language. DiaryCard, MetricCard and MenuCard share the same look: rounded
 * corners, a surface at 96% opacity and a faint outline. AccentCard and ErrorBanner use the
 * primary and error container colours instead. None of them keeps state; clicks go straight to the
 * callbacks the caller passes in. Colours come from the current MaterialTheme, except the fixed
 * greens of a positive StatusPill.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvinex.diary.localization.AppLanguage

/**
 * Picks the German text only for German; every other language, including an unknown one, gets
 * the Russian text.
 */
fun tr(language: String, russian: String, german: String): String =
    if (AppLanguage.isGerman(language)) german else russian

// Fixed greens so a positive pill reads the same in every theme, light or dark.
private val PositiveContainer = Color(0xFFD8F3DC)
private val OnPositiveContainer = Color(0xFF1B5E20)

/**
 * fillMaxWidth is appended after the caller's modifier, so the card takes the full available width
 * unless an earlier modifier from the caller limits it.
 */
@Composable
fun DiaryCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // At 0.96 alpha, whatever is drawn behind the card shows through faintly.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // Children keep a small gap; callers add their own Spacer where they want more.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * Unlike DiaryCard, the card is not widened here, so the caller sets its size, for example with a
 * weight in a Row of several metrics.
 */
@Composable
fun MetricCard(value: String, label: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
            // Value and label each stay on one line and end in an ellipsis, so cards side by side
            // keep the same height.
            Text(
                value,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The two-argument call shows a plain notice; each optional button needs both its label and its
 * callback.
 */
@Composable
fun AccentCard(
    title: String,
    body: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    // Setting contentColor makes every Text inside without its own colour use onPrimaryContainer.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // A body of only spaces counts as blank, so "  " draws nothing and leaves no gap.
            if (body.isNotBlank()) Text(body, style = MaterialTheme.typography.bodyMedium)
            // A button appears only when both its label and its callback are given, so the
            // two-argument form is a plain notice.
            // The buttons are stacked full width, so long labels still fit on a 320dp screen.
            if (actionLabel != null && onAction != null) {
                Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(actionLabel) }
            }
            if (secondaryLabel != null && onSecondary != null) {
                // Text buttons default to the primary colour, so the colour is set to
                // onPrimaryContainer to match the text on this card.
                TextButton(
                    onClick = onSecondary,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onPrimaryContainer),
                ) { Text(secondaryLabel) }
            }
        }
    }
}

@Composable
fun StatusPill(text: String, positive: Boolean) {
    // Positive states get a fixed green; the rest stay neutral so "pending" does not look like an
    // error.
    Surface(
        shape = CircleShape,
        color = if (positive) PositiveContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (positive) OnPositiveContainer else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        // Long states wrap to a second line before they are cut off with an ellipsis.
        Text(
            text,
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Reuses DiaryCard, so an empty list looks like a card with one centred line of muted text.
 */
@Composable
fun EmptyCard(text: String) {
    DiaryCard {
        Text(
            text,
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The title takes all space the chip leaves and wraps if needed, so the chip always sits at the
 * end of the row.
 */
@Composable
fun SectionHeader(title: String, action: String, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.ExtraBold,
        )
        // The count chip is only clickable when a callback is given.
        Box(
            Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .clickable(enabled = onAction != null) { onAction?.invoke() }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                action,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/**
 * This Card overload makes the whole card one click target with its own ripple.
 */
@Composable
fun MenuCard(title: String, value: String, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)),
    ) {
        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(
                value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Both branches draw the same one-line label, so switching the selection does not change the text
 * layout. onClick fires even for the option already selected.
 */
@Composable
fun ChoiceButton(selected: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The chosen option is filled, the others outlined, so the current choice stands out.
    if (selected) {
        Button(onClick = onClick, modifier = modifier) {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The caller's modifier comes first, and the column then fills the space and centres the spinner
 * and the text.
 */
@Composable
fun LoadingState(language: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(14.dp))
        Text(
            tr(language, "Загружаем дневник…", "Tagebuch wird geladen…"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun ErrorState(message: String, language: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank message still leaves the user a readable reason next to the retry button.
        Text(
            message.ifBlank { tr(language, "Не удалось загрузить дневник.", "Das Tagebuch konnte nicht geladen werden.") },
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // Tapping only calls onRetry; the caller replaces this state with LoadingState or content.
        Button(onClick = onRetry) { Text(tr(language, "Повторить", "Erneut versuchen")) }
    }
}

/**
 * Meant for a strip above content that is still shown, unlike ErrorState, which fills the whole
 * area.
 */
@Composable
fun ErrorBanner(message: String, onRetry: () -> Unit, language: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // The end padding is smaller than the start because the TextButton adds its own inner
        // padding.
        Row(
            Modifier.padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets a long message wrap while the retry button keeps its place at the
            // end.
            Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = onRetry,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onErrorContainer),
            ) { Text(tr(language, "Повторить", "Erneut versuchen"), fontWeight = FontWeight.Bold) }
        }
    }
}
