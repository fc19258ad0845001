/*
 * Shows a confirmation dialog whose buttons and dismissal are disabled while an action runs.
 */
package com.evvinex.diary.ui.native_

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
internal fun ConfirmActionDialog(
    title: String,
    body: String,
    confirmText: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Only the first configured locale picks the cancel label: German when its language is "de",
    // otherwise Russian.
    val isDe = LocalConfiguration.current.locales[0]?.language == "de"
    // While busy, outside taps and back presses do nothing, so the dialog stays until the action
    // finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(onClick = onConfirm, enabled = !busy) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(if (isDe) "Abbrechen" else "Отмена")
            }
        },
        title = { Text(title) },
        text = { if (body.isNotBlank()) Text(body) },
    )
}
