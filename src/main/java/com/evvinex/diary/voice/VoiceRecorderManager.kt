/*
 * Records microphone audio to an AAC file in the app cache and stops by itself after a stretch of
 * silence. start() ends any earlier session, configures a MediaRecorder and posts a polling
 * Runnable on the main looper. That Runnable reads the peak amplitude every 250 ms and calls
 * stop() once quiet has lasted long enough. stop() cancels polling, finalizes and releases the
 * recorder, then reports the file and duration, or an error, through the callbacks that start()
 * saved.
 */
package com.evvinex.diary.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.File
import kotlin.math.max

class VoiceRecorderManager(
    private val context: Context
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs: Long = 0L
    private var silenceStartedAtMs: Long? = null

    private var onStoppedCallback: ((File, Long) -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null

    /**
     * Silence only counts after the first 900 ms. A reading below 900 opens or continues a silence
     * window, and a reading at or above 900 closes it. Example: if it goes quiet at 1000 ms, the
     * window starts at that poll and the poll about 3000 ms later stops the recording.
     */
    private val amplitudeCheck = object : Runnable {
        override fun run() {
            val activeRecorder = recorder ?: return

            val elapsed = System.currentTimeMillis() - startedAtMs
            // A failed amplitude read becomes 0, so it counts as silence.
            val amplitude = runCatching {
                activeRecorder.maxAmplitude
            }.getOrDefault(0)

            if (elapsed > MIN_RECORDING_BEFORE_SILENCE_MS && amplitude < SILENCE_AMPLITUDE_THRESHOLD) {
                // The first quiet poll stores the current time, and later quiet polls keep that
                // stored start.
                val silenceStart = silenceStartedAtMs ?: System.currentTimeMillis().also {
                    silenceStartedAtMs = it
                }

                if (System.currentTimeMillis() - silenceStart >= AUTO_STOP_AFTER_SILENCE_MS) {
                    stop(silent = false)
                    return
                }
            } else if (amplitude >= SILENCE_AMPLITUDE_THRESHOLD) {
                // Elapsed time under 900 ms with a low reading takes neither branch, so the window
                // stays unset.
                silenceStartedAtMs = null
            }

            // The poll is rescheduled only while no auto-stop happened. stop() also removes any
            // pending post.
            mainHandler.postDelayed(this, AMPLITUDE_POLL_MS)
        }
    }

    fun start(
        onStopped: (File, Long) -> Unit,
        onError: (String) -> Unit
    ) {
        // A silent stop ends the previous session without firing its old callbacks.
        stop(silent = true)

        onStoppedCallback = onStopped
        onErrorCallback = onError
        // The millisecond timestamp keeps file names apart between sessions.
        outputFile = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")

        runCatching {
            val file = requireNotNull(outputFile)

            // API 31 and later have the Context constructor, and older versions use the deprecated
            // no-arg one.
            val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // Stored before configuring so a failed setup is still released by cleanupRecorder()
            recorder = newRecorder
            newRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96_000)
                setAudioSamplingRate(44_100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }

            // The clock starts only after the recorder has actually started.
            startedAtMs = System.currentTimeMillis()
            silenceStartedAtMs = null
            mainHandler.postDelayed(amplitudeCheck, AMPLITUDE_POLL_MS)
        }.onFailure { error ->
            cleanupRecorder()
            // Setup failures go straight to the onError argument, not to the stored callback.
            onError("Не удалось начать запись: ${error.message ?: ""}")
        }
    }

    fun stop(silent: Boolean = false) {
        val activeRecorder = recorder ?: return
        val file = outputFile
        // Duration is measured before stopping, and max() keeps it from going negative.
        val durationMs = max(0L, System.currentTimeMillis() - startedAtMs)

        mainHandler.removeCallbacks(amplitudeCheck)

        runCatching {
            // MediaRecorder.stop() throws when no valid audio was captured. The exception is
            // dropped, and the file-size check below decides the outcome.
            activeRecorder.stop()
        }

        cleanupRecorder()

        // Success needs an existing, non-empty file. Anything else reports an error unless silent.
        if (!silent && file != null && file.exists() && file.length() > 0L) {
            onStoppedCallback?.invoke(file, durationMs)
        } else if (!silent) {
            onErrorCallback?.invoke("Запись не получилась или файл пустой")
        }
    }

    fun release() {
        stop(silent = true)
    }

    /**
     * Reset and release are guarded separately, so a failing reset still lets release run.
     */
    private fun cleanupRecorder() {
        runCatching {
            recorder?.reset()
        }
        runCatching {
            recorder?.release()
        }

        recorder = null
        silenceStartedAtMs = null
    }

    companion object {
        private const val AUTO_STOP_AFTER_SILENCE_MS = 3_000L
        private const val AMPLITUDE_POLL_MS = 250L
        private const val SILENCE_AMPLITUDE_THRESHOLD = 900
        private const val MIN_RECORDING_BEFORE_SILENCE_MS = 900L
    }
}
