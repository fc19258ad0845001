/*
 * Listening flag plus start and stop actions handed to UI callers.
 */
package com.evvinex.diary.ui.native_

data class NativeSpeechInputState(
    val isListening: Boolean,
    val start: () -> Unit,
    val stop: () -> Unit,
)
