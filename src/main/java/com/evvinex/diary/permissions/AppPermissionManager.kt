/*
 * Checks and requests microphone and camera runtime permissions through launchers the caller
 * registers. An ensure call answers at once when all needed permissions are granted; otherwise it
 * stores a one-shot callback and launches the request. The launcher owner must forward results to
 * the two result methods, which run and clear that callback.
 */
package com.evvinex.diary.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

class AppPermissionManager(
    private val activity: Activity,
    private val singlePermissionLauncher: ActivityResultLauncher<String>,
    private val multiplePermissionLauncher: ActivityResultLauncher<Array<String>>
) {

    /**
     * One slot per launcher: a second request made before the first result arrives overwrites the
     * earlier callback, which then never runs.
     */
    private var pendingSingleResult: ((Boolean) -> Unit)? = null
    private var pendingMultiResult: ((Map<String, Boolean>) -> Unit)? = null

    fun onSinglePermissionResult(granted: Boolean) {
        pendingSingleResult?.invoke(granted)
        pendingSingleResult = null
    }

    fun onMultiplePermissionResult(result: Map<String, Boolean>) {
        pendingMultiResult?.invoke(result)
        pendingMultiResult = null
    }

    fun has(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun ensureMicrophone(onGranted: () -> Unit, onDenied: () -> Unit) {
        ensureSingle(Manifest.permission.RECORD_AUDIO, onGranted, onDenied)
    }

    fun ensureCamera(onGranted: () -> Unit, onDenied: () -> Unit) {
        ensureSingle(Manifest.permission.CAMERA, onGranted, onDenied)
    }

    fun ensureWebMediaPermissions(
        needsAudio: Boolean,
        needsCamera: Boolean,
        onResult: (Boolean) -> Unit
    ) {
        val required = mutableListOf<String>()
        if (needsAudio) required.add(Manifest.permission.RECORD_AUDIO)
        if (needsCamera) required.add(Manifest.permission.CAMERA)

        // Only ungranted permissions are requested; for example, needing audio and camera with
        // camera already granted gives missing = [RECORD_AUDIO].
        val missing = required.filterNot(::has)
        if (missing.isEmpty()) {
            onResult(true)
            return
        }

        // Success needs every requested entry to be true; a permission absent from the result map
        // counts as denied.
        pendingMultiResult = { result ->
            onResult(missing.all { result[it] == true })
        }
        multiplePermissionLauncher.launch(missing.toTypedArray())
    }

    private fun ensureSingle(
        permission: String,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        if (has(permission)) {
            onGranted()
            return
        }
        pendingSingleResult = { granted ->
            if (granted) onGranted() else onDenied()
        }
        singlePermissionLauncher.launch(permission)
    }
}
