/*
 * Renders a stateless Compose settings panel: a heading, an explanatory line, two label-and-value
 * info cards, and four full-width buttons. SettingsSheet lays these out top to bottom, and
 * SettingsInfoCard draws each card. Every tap is passed straight to a caller-supplied lambda, and
 * the caller also supplies the current page address, so this code neither stores nor changes
 * anything.
 */
package com.evvinex.diary.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each of the four callbacks is wired to exactly one button and is invoked with no arguments.
 * currentUrl is only displayed here and is never validated or parsed.
 */
@Composable
fun SettingsSheet(
    currentUrl: String,
    onReload: () -> Unit,
    onOpenExternal: () -> Unit,
    onOpenLogin: () -> Unit,
    onDismiss: () -> Unit
) {
    // The 12.dp spacing puts equal gaps between the heading, the texts, the cards and the buttons.
    // The horizontal padding keeps everything clear of the container's edges.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(
            text = "Управление приложением",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Android-клиент работает поверх боевого дневника и хранит сессию отдельно внутри приложения.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        // The value in this card is a fixed literal, so it stays the same whatever currentUrl is.
        SettingsInfoCard(
            title = "Prod URL",
            value = "https://diary.example/"
        )

        // A blank currentUrl, meaning empty or whitespace only, shows placeholder text instead of
        // an empty card. For example, "  " is shown as the placeholder, while any other text is
        // shown unchanged.
        SettingsInfoCard(
            title = "Текущая страница",
            value = if (currentUrl.isBlank()) "ещё не загружена" else currentUrl
        )

        // The filled button gives reload the strongest emphasis. The two outlined buttons below it
        // share its 18.dp corner shape.
        Button(
            onClick = onReload,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Перезагрузить страницу")
        }

        OutlinedButton(
            onClick = onOpenExternal,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Открыть текущую страницу во внешнем браузере")
        }

        OutlinedButton(
            onClick = onOpenLogin,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Открыть вход в дневник")
        }

        // Dismissing only calls onDismiss. Hiding the sheet is left to the caller.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Закрыть")
        }
    }
}

/**
 * Draws one card: a muted label above a semibold value, filling the available width.
 */
@Composable
private fun SettingsInfoCard(title: String, value: String) {
    // Setting alpha to 0.55f lightens surfaceVariant so the card stands out only a little from the
    // background behind it.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            // The 6.dp top padding separates the value from its label, and long values wrap onto
            // more lines.
            Text(
                text = value,
                modifier = Modifier.padding(top = 6.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
