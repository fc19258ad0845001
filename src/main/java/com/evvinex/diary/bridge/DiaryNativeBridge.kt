package com.evvinex.diary.bridge

import android.app.Activity
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.localization.AppLanguage
import com.evvinex.diary.permissions.AppPermissionManager
import com.evvinex.diary.ui.native_.NativeSpeechEngine
import com.evvinex.diary.voice.VoiceRecorderManager
import com.evvinex.diary.webview.WebViewSessionManager
import java.io.File
import org.json.JSONObject

/**
 * Native half of the bridge, reached by the page as window.DiaryNative. The methods below are
 * exactly those BridgeScriptInjector's script calls. WebView runs them on a background thread, so
 * each one moves its work to the main thread.
 *
 * Results go back by calling the page function named by callbackName with one JSON object. A blank
 * name means the page wants no answer.
 */
class DiaryNativeBridge(
    private val activity: Activity,
    private val webViewProvider: () -> WebView?,
    private val permissionManager: AppPermissionManager,
    private val voiceRecorder: VoiceRecorderManager,
    private val onChromeVisibilityChanged: (Boolean) -> Unit,
    private val onLanguageChanged: (String) -> Unit,
    private val onRefreshRequested: () -> Unit,
    private val onSessionCleared: () -> Unit
) {
    /**
     * Language for speech recognition: the stored app language at first, then whatever the page
     * reports through setAppLanguage.
     */
    @Volatile
    private var language: String = AppLanguage.stored(activity)

    // Main thread only. The engine's callbacks read the name at delivery time, so a new start
    // redirects later results to the new callback.
    private var speechCallbackName: String = ""
    private var speechEngine: NativeSpeechEngine? = null

    /**
     * Records until stopVoiceRecording or until the recorder stops on silence, then sends
     * {"ok":true,"mimeType":"audio/mp4","base64":...,"durationMs":...}.
     */
    @JavascriptInterface
    fun startVoiceRecording(callbackName: String) {
        activity.runOnUiThread {
            permissionManager.ensureMicrophone(
                onGranted = {
                    voiceRecorder.start(
                        onStopped = { file, durationMs -> sendRecording(callbackName, file, durationMs) },
                        onError = { message -> sendError(callbackName, message) }
                    )
                },
                onDenied = { sendError(callbackName, ERROR_MICROPHONE_DENIED) }
            )
        }
    }

    // The result goes to the callback given to startVoiceRecording.
    @JavascriptInterface
    fun stopVoiceRecording() {
        activity.runOnUiThread {
            voiceRecorder.stop()
        }
    }

    /**
     * Partial texts arrive as {"ok":true,"text":...,"final":false}, the last one with "final":true.
     * Recognizer errors arrive as {"ok":false,"error":"speech_error_<code>"}.
     */
    @JavascriptInterface
    fun startSpeechRecognition(callbackName: String) {
        activity.runOnUiThread {
            permissionManager.ensureMicrophone(
                onGranted = {
                    speechCallbackName = callbackName
                    obtainSpeechEngine().start(language)
                },
                onDenied = { sendError(callbackName, ERROR_MICROPHONE_DENIED) }
            )
        }
    }

    @JavascriptInterface
    fun stopSpeechRecognition() {
        activity.runOnUiThread {
            speechEngine?.stop()
        }
    }

    @JavascriptInterface
    fun setNativeChromeVisible(visible: Boolean) {
        activity.runOnUiThread {
            onChromeVisibilityChanged(visible)
        }
    }

    @JavascriptInterface
    fun setAppLanguage(language: String) {
        val normalized = AppLanguage.normalize(language)
        this.language = normalized
        activity.runOnUiThread {
            onLanguageChanged(normalized)
        }
    }

    @JavascriptInterface
    fun requestDataRefresh() {
        activity.runOnUiThread {
            onRefreshRequested()
        }
    }

    // Answered synchronously: the script uses the return value directly.
    @JavascriptInterface
    fun getBaseUrl(): String = EnvironmentConfig.PROD_BASE_URL

    @JavascriptInterface
    fun clearSession() {
        activity.runOnUiThread {
            WebViewSessionManager.clear(webViewProvider()) {
                onSessionCleared()
            }
        }
    }

    private fun obtainSpeechEngine(): NativeSpeechEngine =
        speechEngine ?: NativeSpeechEngine(
            context = activity.applicationContext,
            onPartial = { text -> sendSpeech(text, isFinal = false) },
            onFinal = { text -> sendSpeech(text, isFinal = true) },
            onError = { code -> sendError(speechCallbackName, "speech_error_$code") },
            onListeningChanged = { }
        ).also { speechEngine = it }

    private fun sendSpeech(text: String, isFinal: Boolean) {
        deliver(
            speechCallbackName,
            JSONObject()
                .put("ok", true)
                .put("text", text)
                .put("final", isFinal)
        )
    }

    /**
     * The recording is read and encoded in full, then deleted from the cache: the page now holds
     * the only copy it needs.
     */
    private fun sendRecording(callbackName: String, file: File, durationMs: Long) {
        val payload = try {
            val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            JSONObject()
                .put("ok", true)
                .put("mimeType", RECORDING_MIME_TYPE)
                .put("base64", base64)
                .put("durationMs", durationMs)
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", error.message ?: ERROR_RECORDING_UNREADABLE)
        } finally {
            file.delete()
        }
        deliver(callbackName, payload)
    }

    private fun sendError(callbackName: String, message: String) {
        deliver(callbackName, JSONObject().put("ok", false).put("error", message))
    }

    /**
     * Calls window[callbackName](payload) on the page. The name is quoted as a JS string, so it
     * cannot inject code; a missing function is skipped by the guard.
     */
    private fun deliver(callbackName: String, payload: JSONObject) {
        if (callbackName.isBlank()) {
            return
        }
        val name = JSONObject.quote(callbackName)
        val script = "window[$name] && window[$name]($payload);"
        activity.runOnUiThread {
            webViewProvider()?.evaluateJavascript(script, null)
        }
    }

    private companion object {
        // VoiceRecorderManager writes AAC in an MPEG-4 container.
        const val RECORDING_MIME_TYPE = "audio/mp4"
        const val ERROR_MICROPHONE_DENIED = "microphone_permission_denied"
        const val ERROR_RECORDING_UNREADABLE = "recording_unreadable"
    }
}
