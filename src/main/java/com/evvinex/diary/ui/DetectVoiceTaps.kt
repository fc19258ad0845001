/*
 * Maps a press-and-hold gesture to start and stop callbacks for a voice command.
 */
package com.evvinex.diary.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectVoiceTaps(
    onVoiceCommandStart: () -> Unit,
    onVoiceCommandStop: () -> Unit,
) {
    detectTapGestures(
        onPress = {
            onVoiceCommandStart()
            try {
                awaitRelease()
            } finally {
                // Runs on release and also when the press or its coroutine is cancelled, so each
                // start gets a matching stop.
                onVoiceCommandStop()
            }
        }
    )
}
