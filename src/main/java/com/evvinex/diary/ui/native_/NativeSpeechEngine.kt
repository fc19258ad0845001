package com.evvinex.diary.ui.native_

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.evvinex.diary.localization.AppLanguage

/**
 * Wraps the system SpeechRecognizer. All calls must come from the main thread, which is also where
 * the recognizer delivers its callbacks. The microphone permission is the caller's job.
 */
class NativeSpeechEngine(
    private val context: Context,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onError: (Int) -> Unit,
    private val onListeningChanged: (Boolean) -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null
    private var listening = false

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            setListening(true)
        }

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        // The final result still follows, so the listening state stays on until it arrives.
        override fun onEndOfSpeech() = Unit

        override fun onError(error: Int) {
            setListening(false)
            // The qualified name reaches the constructor callback, not this override.
            this@NativeSpeechEngine.onError(error)
        }

        override fun onResults(results: Bundle?) {
            setListening(false)
            onFinal(results.bestRecognitionResult())
        }

        // Blank partials are dropped, so the text shown so far is not wiped out.
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults.bestRecognitionResult()
            if (text.isNotBlank()) {
                onPartial(text)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * German when the app language is German, Russian otherwise. The recognizer is created on the
     * first start and reused; a session still running is cancelled first, since the recognizer
     * runs one at a time.
     */
    fun start(language: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (AppLanguage.isGerman(language)) "de-DE" else "ru-RU")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        try {
            val activeRecognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
                it.setRecognitionListener(listener)
                recognizer = it
            }
            if (listening) {
                // A failed cancel must not keep the new session from starting.
                runCatching { activeRecognizer.cancel() }
            }
            activeRecognizer.startListening(intent)
            // Shown at once; onReadyForSpeech confirms it later.
            setListening(true)
        } catch (error: RuntimeException) {
            setListening(false)
            onError(SpeechRecognizer.ERROR_CLIENT)
        }
    }

    // Ends the capture; the recognizer still delivers the final result through onResults.
    fun stop() {
        recognizer?.stopListening()
    }

    fun destroy() {
        recognizer?.let { runCatching { it.destroy() } }
        recognizer = null
        // A destroyed recognizer sends no more callbacks, so the listening state is reset here.
        if (listening) {
            setListening(false)
        }
    }

    private fun setListening(value: Boolean) {
        listening = value
        onListeningChanged(value)
    }
}
