package com.evvinex.diary.ui.native_

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.evvinex.diary.model.native_.NativeUpload
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a function that opens the system document picker. The chosen files are read in full
 * and handed to onFiles, all or nothing: too many files, one over maxSize or one that can't be
 * read reports a single message through onError instead. An empty choice gives an empty list.
 */
@Composable
fun rememberUploadPicker(
    mimeTypes: Array<String>,
    maxFiles: Int,
    maxSize: Long,
    language: String,
    onFiles: (List<NativeUpload>) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()
    // The launchers and the returned function outlive recompositions, so they read the latest
    // arguments through these.
    val currentTypes by rememberUpdatedState(mimeTypes)
    val currentMaxFiles by rememberUpdatedState(maxFiles)
    val currentMaxSize by rememberUpdatedState(maxSize)
    val currentLanguage by rememberUpdatedState(language)
    val currentOnFiles by rememberUpdatedState(onFiles)
    val currentOnError by rememberUpdatedState(onError)

    val handle: (List<Uri>) -> Unit = { uris ->
        val lang = currentLanguage
        val limit = currentMaxFiles
        when {
            uris.isEmpty() -> currentOnFiles(emptyList())
            uris.size > limit -> currentOnError(
                tr(
                    lang,
                    "Можно выбрать не больше $limit файлов.",
                    "Es können höchstens $limit Dateien ausgewählt werden.",
                )
            )
            else -> {
                val sizeLimit = currentMaxSize
                // Reading can take a while for large files, so it runs off the main thread; the
                // callbacks run back on it.
                scope.launch {
                    val outcome = withContext(Dispatchers.IO) {
                        readUploads(resolver, uris, sizeLimit, lang)
                    }
                    outcome.fold(
                        onSuccess = { currentOnFiles(it) },
                        onFailure = { currentOnError(it.message.orEmpty()) },
                    )
                }
            }
        }
    }
    // Contracts are remembered: a new instance on every recomposition would register the
    // launcher again.
    val singleContract = remember { ActivityResultContracts.OpenDocument() }
    val multipleContract = remember { ActivityResultContracts.OpenMultipleDocuments() }
    val single = rememberLauncherForActivityResult(singleContract) { uri -> handle(listOfNotNull(uri)) }
    val multiple = rememberLauncherForActivityResult(multipleContract) { uris -> handle(uris) }

    return remember(single, multiple) {
        {
            try {
                if (currentMaxFiles == 1) single.launch(currentTypes) else multiple.launch(currentTypes)
            } catch (e: ActivityNotFoundException) {
                currentOnError(
                    tr(
                        currentLanguage,
                        "Не удалось открыть выбор файлов.",
                        "Die Dateiauswahl konnte nicht geöffnet werden.",
                    )
                )
            }
        }
    }
}

/**
 * Stops at the first file that is too large or unreadable; the failure carries the localized
 * message.
 */
private fun readUploads(
    resolver: ContentResolver,
    uris: List<Uri>,
    maxSize: Long,
    language: String,
): Result<List<NativeUpload>> {
    val uploads = mutableListOf<NativeUpload>()
    for (uri in uris) {
        var name: String? = null
        var size: Long? = null
        runCatching {
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        }
        val fileName = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "file"
        val tooLarge = IllegalStateException(
            tr(
                language,
                "Файл «$fileName» больше ${uploadLimitText(maxSize, language)}.",
                "Die Datei „$fileName“ ist größer als ${uploadLimitText(maxSize, language)}.",
            )
        )
        // A known size is checked before reading; the bytes are checked too, since the provider
        // may not report a size or may report a wrong one.
        if ((size ?: 0L) > maxSize) return Result.failure(tooLarge)
        val bytes = runCatching {
            resolver.openInputStream(uri)?.use { readUploadBytes(it, maxSize) }
        }.getOrNull() ?: return Result.failure(
            IllegalStateException(
                tr(
                    language,
                    "Не удалось прочитать файл «$fileName».",
                    "Die Datei „$fileName“ konnte nicht gelesen werden.",
                )
            )
        )
        if (bytes.size.toLong() > maxSize) return Result.failure(tooLarge)
        val mimeType = runCatching { resolver.getType(uri) }.getOrNull() ?: "application/octet-stream"
        uploads += NativeUpload(fileName = fileName, mimeType = mimeType, bytes = bytes)
    }
    return Result.success(uploads)
}

// Stops once more than maxSize bytes are read, at most one buffer past it, enough to tell that a
// file is too large without loading all of it.
private fun readUploadBytes(input: InputStream, maxSize: Long): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (total <= maxSize) {
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        total += read
    }
    return output.toByteArray()
}

// 50 MB limits read as "50 МБ"/"50 MB"; a limit that is not whole megabytes is given in KB.
private fun uploadLimitText(maxSize: Long, language: String): String {
    val mb = 1024L * 1024L
    return if (maxSize >= mb && maxSize % mb == 0L) {
        "${maxSize / mb} " + tr(language, "МБ", "MB")
    } else {
        "${maxSize / 1024L} " + tr(language, "КБ", "KB")
    }
}
