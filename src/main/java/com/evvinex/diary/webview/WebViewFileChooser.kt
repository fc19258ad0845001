/*
 * Serves the page's file-picker request. open builds a system chooser that pairs a content picker
 * with an optional camera capture and launches it. onActivityResult expects the launcher's result
 * code and intent, and returnValue hands the chosen URIs, or null, to the stored callback.
 * fileCallback and cameraUri hold the state of one pending request: open first answers any earlier
 * callback with null, and returnValue clears both, so each callback is answered once. cancel
 * answers with null when no result will come.
 */
package com.evvinex.diary.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebViewFileChooser(
    private val activity: Activity,
    private val launcher: ActivityResultLauncher<Intent>
) {
    /**
     * Page callback for the pending request; set by open and cleared by returnValue.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Where the camera app writes its photo; set only when a capture intent was built, and used
     * when the result holds no picked content.
     */
    private var cameraUri: Uri? = null

    fun open(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // A request still pending is answered with null before this one replaces it, so no
        // callback is left unanswered.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        cameraUri = null

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = resolveMimeType(params.acceptTypes)
            putExtra(Intent.EXTRA_MIME_TYPES, normalizeAcceptTypes(params.acceptTypes))
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }

        val cameraIntents = buildCameraIntents(
            acceptTypes = params.acceptTypes,
            captureEnabled = params.isCaptureEnabled
        )

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, "Выберите файл")
            if (cameraIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
            }
        }

        launcher.launch(chooser)
        // Returning true tells WebView that this chooser will answer the callback.
        return true
    }

    fun onActivityResult(resultCode: Int, data: Intent?) {
        val result = if (resultCode == Activity.RESULT_OK) {
            // Multiple picks arrive in clipData and single picks in data; clipData is checked
            // first so a multiple selection is not cut down to one item.
            if (data != null && (data.data != null || data.clipData != null)) {
                val clipData = data.clipData
                when {
                    clipData != null -> Array(clipData.itemCount) { index ->
                        clipData.getItemAt(index).uri
                    }
                    data.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            } else {
                // No picked content: fall back to the photo taken with the camera, if any
                cameraUri?.let { arrayOf(it) }
            }
        } else {
            // A cancelled or failed result answers the page with null.
            null
        }

        returnValue(result)
    }

    fun cancel() {
        returnValue(null)
    }

    private fun returnValue(value: Array<Uri>?) {
        fileCallback?.onReceiveValue(value)
        // Clearing the callback makes a second result or cancel a no-op for this request.
        fileCallback = null
        cameraUri = null
    }

    private fun buildCameraIntents(acceptTypes: Array<String>, captureEnabled: Boolean): List<Intent> {
        // The accept types are joined and searched loosely, so an empty list, any image-like type
        // or the capture flag offers the camera; for example, [".pdf"] without capture offers
        // none.
        val acceptsImages = acceptTypes.joinToString(",")
            .lowercase(Locale.US)
            .let { value ->
                value.isBlank() ||
                    value.contains("image") ||
                    value.contains("jpg") ||
                    value.contains("jpeg") ||
                    value.contains("png") ||
                    captureEnabled
            }

        if (!acceptsImages) {
            return emptyList()
        }

        // Any exception while creating the file or its content URI leaves the chooser without a
        // camera entry instead of failing it.
        return runCatching {
            val photoFile = createImageFile()
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                photoFile
            )
            // Stored before the camera runs because onActivityResult falls back to this URI when
            // the result holds no picked content.
            cameraUri = uri

            listOf(
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // These grants let the camera app write the photo through the provider URI.
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }
            )
        }.getOrElse { emptyList() }
    }

    private fun createImageFile(): File {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Uses the internal cache directory when getExternalFilesDir returns null.
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: activity.cacheDir
        // createTempFile adds a random part between the prefix and ".jpg", so two photos in the
        // same second still get separate files.
        return File.createTempFile("diary_photo_${timestamp}_", ".jpg", storageDir)
    }

    private fun resolveMimeType(acceptTypes: Array<String>): String {
        val normalizedTypes = normalizeAcceptTypes(acceptTypes)
        return when {
            normalizedTypes.isEmpty() -> "*/*"
            normalizedTypes.size == 1 -> normalizedTypes.first()
            normalizedTypes.all { it.startsWith("image/") } -> "image/*"
            normalizedTypes.all { it.startsWith("audio/") } -> "audio/*"
            normalizedTypes.all { it.startsWith("video/") } -> "video/*"
            else -> "*/*"
        }
    }

    /**
     * "image/png, .PDF" becomes ["image/png", "application/pdf"], and ".txt" becomes "text/plain".
     */
    private fun normalizeAcceptTypes(acceptTypes: Array<String>): Array<String> {
        // Each entry may hold a comma-separated list; blanks are dropped, and duplicates are
        // removed after mapping, so ".jpg,.jpeg" yields a single "image/jpeg".
        return acceptTypes
            .flatMap { raw -> raw.split(",") }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { type ->
                when (type.lowercase(Locale.US)) {
                    ".pdf" -> "application/pdf"
                    ".doc" -> "application/msword"
                    ".docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    ".xls" -> "application/vnd.ms-excel"
                    ".xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    ".jpg", ".jpeg" -> "image/jpeg"
                    ".png" -> "image/png"
                    ".webm" -> "audio/webm"
                    // Another extension is looked up; one that has no MIME type allows any file.
                    else -> if (type.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.drop(1).lowercase(Locale.US)) ?: "*/*" else type
                }
            }
            .distinct()
            .toTypedArray()
    }
}
