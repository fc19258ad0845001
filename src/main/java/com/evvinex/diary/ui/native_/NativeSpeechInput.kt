/*
 * Connects a speech-recognition engine to Compose and returns the listening flag with start and
 * stop actions. The caller's callbacks are wrapped in updated state, so the engine forwards to the
 * newest lambdas without being rebuilt. The engine is rebuilt only when context or language
 * changes. Starting checks microphone permission first. If it is missing, the system dialog is
 * shown, and a refusal is reported through the error callback. The file also draws a stroked
 * microphone glyph and turns recognizer result bundles and error codes into text.
 */
package com.evvinex.diary.ui.native_

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun rememberNativeSpeechInput(
    language: String,
    onPartial: (String) -> Unit,
    onFinal: (String) -> Unit,
    onError: (String) -> Unit,
): NativeSpeechInputState {
    val context = LocalContext.current
    // Without these wrappers the remembered engine would keep calling the lambdas from the first
    // composition after a caller passes new ones.
    val currentOnPartial by rememberUpdatedState(onPartial)
    val currentOnFinal by rememberUpdatedState(onFinal)
    val currentOnError by rememberUpdatedState(onError)
    // The engine flips this through onListeningChanged, and the write triggers recomposition so
    // the returned state shows the new value.
    var isListening by remember { mutableStateOf(false) }
    // Keyed on context and language, so changing language builds a new engine and the
    // DisposableEffect below destroys the previous one. The engine receives the application
    // context rather than the composition's context.
    val engine = remember(context, language) {
        NativeSpeechEngine(
            context = context.applicationContext,
            onPartial = { currentOnPartial(it) },
            onFinal = { currentOnFinal(it) },
            onError = { error -> currentOnError(error.userMessage(language)) },
            onListeningChanged = { isListening = it },
        )
    }
    // Runs after the system permission dialog closes. On grant it starts the engine with the
    // language captured in this composition.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            engine.start(language)
        } else {
            currentOnError(
                tr(
                    language,
                    "Разреши доступ к микрофону в настройках приложения.",
                    "Erlaube den Mikrofonzugriff in den App-Einstellungen.",
                )
            )
        }
    }
    // Destroys the engine when this leaves composition or when a new engine replaces it.
    DisposableEffect(engine) {
        onDispose { engine.destroy() }
    }
    // Remembered so callers get the same start lambda across recompositions until one of the keys
    // changes.
    val start = remember(context, engine, language, permissionLauncher) {
        {
            // Checked on every call because permission can be granted or revoked between taps.
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                engine.start(language)
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // Bound reference to the current engine's stop. It does no permission check.
    val stop = remember(engine) { engine::stop }
    return NativeSpeechInputState(
        isListening = isListening,
        start = start,
        stop = stop,
    )
}

/**
 * Draws an outlined microphone sized to the canvas: a capsule on top, a U-shaped holder, a stem
 * and a base line.
 */
@Composable
fun NativeMicrophoneIcon(
    modifier: Modifier = Modifier,
    color: Color,
) {
    Canvas(modifier = modifier) {
        // Width is 9% of the smaller side but never below 1.8 px. For example, 24 px gives 2.16,
        // while 16 px gives 1.44, which is raised to 1.8.
        val stroke = (size.minDimension * 0.09f).coerceAtLeast(1.8f)
        val outline = Stroke(width = stroke, cap = StrokeCap.Round)
        // A corner radius of 0.17 width is half the capsule's 0.34 width, which makes the ends
        // fully round.
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.33f, size.height * 0.10f),
            size = Size(size.width * 0.34f, size.height * 0.50f),
            cornerRadius = CornerRadius(size.width * 0.17f, size.width * 0.17f),
            style = outline,
        )
        // Sweeping 180° from 0° goes clockwise through the bottom, forming a U. Its lowest point
        // is 0.30 + 0.42 = 0.72 of the height, exactly where the stem starts.
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(size.width * 0.20f, size.height * 0.30f),
            size = Size(size.width * 0.60f, size.height * 0.42f),
            style = outline,
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.50f, size.height * 0.72f),
            end = Offset(size.width * 0.50f, size.height * 0.88f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.34f, size.height * 0.88f),
            end = Offset(size.width * 0.66f, size.height * 0.88f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Returns the first hypothesis, trimmed. A null bundle, a missing list or an empty list all give
 * an empty string.
 */
internal fun Bundle?.bestRecognitionResult(): String =
    this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()
        ?.trim()
        .orEmpty()

/**
 * Both network codes share one message, and any code not listed falls through to the generic
 * service-unavailable text.
 */
private fun Int.userMessage(language: String): String =
    when (this) {
        SpeechRecognizer.ERROR_NO_MATCH -> tr(
            language,
            "Команда не распознана. Попробуй ещё раз.",
            "Befehl nicht erkannt. Bitte versuche es erneut.",
        )
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> tr(
            language,
            "Речь не услышана.",
            "Keine Sprache erkannt.",
        )
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> tr(
            language,
            "Нет связи с сервисом распознавания.",
            "Keine Verbindung zum Spracherkennungsdienst.",
        )
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> tr(
            language,
            "Распознавание уже запущено.",
            "Die Spracherkennung läuft bereits.",
        )
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> tr(
            language,
            "Нет разрешения на микрофон.",
            "Keine Mikrofonberechtigung.",
        )
        SpeechRecognizer.ERROR_AUDIO -> tr(
            language,
            "Ошибка записи микрофона.",
            "Fehler bei der Mikrofonaufnahme.",
        )
        else -> tr(
            language,
            "Сервис распознавания недоступен.",
            "Der Spracherkennungsdienst ist nicht verfügbar.",
        )
    }
