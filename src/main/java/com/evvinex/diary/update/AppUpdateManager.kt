package com.evvinex.diary.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.evvinex.diary.config.EnvironmentConfig
import com.evvinex.diary.localization.AppLanguage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import org.json.JSONObject

/**
 * Updates outside the store: the diary server names its newest APK, which is downloaded to the
 * cache, checked against its SHA-256 and handed to the system installer.
 */
class AppUpdateManager(private val activity: ComponentActivity) {
    private val mainHandler = Handler(Looper.getMainLooper())

    // Workers and their open connections, so release() can stop both.
    private val workers = Collections.synchronizedSet(mutableSetOf<Thread>())
    private val connections = Collections.synchronizedSet(mutableSetOf<HttpURLConnection>())

    @Volatile
    private var released = false

    @Volatile
    private var downloading = false

    /**
     * A verified APK waiting until the user allows installs from this app. Only touched on the
     * main thread.
     */
    private var pendingInstall: File? = null
    private var pendingLanguage: String = "ru"

    /**
     * Answers on the main thread with the server's build when it is newer than the installed one.
     * Every error, including a missing apkUrl, answers null.
     */
    fun check(onResult: (AppUpdateInfo?) -> Unit) {
        startWorker {
            val info = runCatching { fetchNewerUpdate() }.getOrNull()
            postToMain { onResult(info) }
        }
    }

    /**
     * Statuses, in order: "downloading", then one of "downloaded", "invalid" or "failed". A second
     * call while a download runs is ignored, since the first one reports for both.
     */
    fun download(info: AppUpdateInfo, language: String, onStatus: (String) -> Unit) {
        if (released || downloading) {
            return
        }
        downloading = true
        postToMain { onStatus(STATUS_DOWNLOADING) }
        startWorker {
            val target = File(File(activity.cacheDir, UPDATES_DIRECTORY), "update-${info.versionCode}.apk")
            val status = try {
                val digest = downloadTo(info.apkUrl, target)
                if (digest.equals(info.sha256.trim(), ignoreCase = true)) {
                    STATUS_DOWNLOADED
                } else {
                    // A file that fails the check must never reach the installer.
                    target.delete()
                    STATUS_INVALID
                }
            } catch (error: Exception) {
                target.delete()
                STATUS_FAILED
            } finally {
                downloading = false
            }
            postToMain {
                onStatus(status)
                if (status == STATUS_DOWNLOADED) {
                    install(target, language)
                }
            }
        }
    }

    /**
     * Called from onResume: after the user returns from the "unknown apps" settings, the pending
     * APK is opened once installing is allowed.
     */
    fun resumePendingInstall() {
        val file = pendingInstall ?: return
        if (!file.exists()) {
            pendingInstall = null
            return
        }
        if (!canInstallPackages()) {
            return
        }
        pendingInstall = null
        openInstaller(file, pendingLanguage)
    }

    // Nothing is posted after this: workers are interrupted, connections closed and queued
    // callbacks dropped.
    fun release() {
        released = true
        synchronized(connections) {
            connections.forEach { runCatching { it.disconnect() } }
            connections.clear()
        }
        synchronized(workers) {
            workers.forEach { it.interrupt() }
            workers.clear()
        }
        mainHandler.removeCallbacksAndMessages(null)
        pendingInstall = null
    }

    private fun fetchNewerUpdate(): AppUpdateInfo? {
        val json = JSONObject(fetchText(absoluteUrl("api/android/update")))
        val apkUrl = json.optString("apkUrl").trim()
        if (apkUrl.isBlank()) {
            return null
        }
        val info = AppUpdateInfo(
            versionCode = json.optInt("versionCode", 0),
            versionName = json.optString("versionName"),
            apkUrl = if (apkUrl.startsWith("/")) absoluteUrl(apkUrl) else apkUrl,
            sha256 = json.optString("sha256").trim(),
            notesRu = json.optString("notesRu"),
            notesDe = json.optString("notesDe")
        )
        return if (info.versionCode.toLong() > installedVersionCode()) info else null
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Long =
        PackageInfoCompat.getLongVersionCode(
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        )

    private fun fetchText(url: String): String {
        val connection = openConnection(url)
        try {
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Update check returned HTTP $code")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            close(connection)
        }
    }

    /**
     * Streams the APK into target and returns its SHA-256 as lowercase hex. The digest is built
     * while writing, so the file is read only once.
     */
    private fun downloadTo(url: String, target: File): String {
        target.parentFile?.mkdirs()
        val connection = openConnection(url, readTimeoutMs = DOWNLOAD_READ_TIMEOUT_MS)
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Update download returned HTTP $code")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (released || Thread.currentThread().isInterrupted) {
                            throw InterruptedException("Update download cancelled")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally {
            close(connection)
        }
    }

    // No cookies are sent: the update endpoint and the APK are public.
    private fun openConnection(url: String, readTimeoutMs: Int = READ_TIMEOUT_MS): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = readTimeoutMs
            useCaches = false
        }
        connections.add(connection)
        return connection
    }

    private fun close(connection: HttpURLConnection) {
        connections.remove(connection)
        runCatching { connection.disconnect() }
    }

    // Main thread. Without permission to install, the settings page is opened first and the file
    // is kept for resumePendingInstall.
    private fun install(file: File, language: String) {
        if (canInstallPackages()) {
            openInstaller(file, language)
            return
        }
        pendingInstall = file
        pendingLanguage = language
        val settings = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )
        try {
            activity.startActivity(settings)
        } catch (error: ActivityNotFoundException) {
            showInstallerError(language)
        }
    }

    private fun openInstaller(file: File, language: String) {
        try {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            showInstallerError(language)
        } catch (error: IllegalArgumentException) {
            // The file lies outside the FileProvider paths.
            showInstallerError(language)
        }
    }

    // Before API 26 installing is governed by the global "unknown sources" switch, which the
    // installer itself asks about.
    private fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun showInstallerError(language: String) {
        val message = if (AppLanguage.isGerman(language)) {
            "Die Installation des Updates konnte nicht geöffnet werden."
        } else {
            "Не удалось открыть установку обновления."
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun startWorker(block: () -> Unit) {
        if (released) {
            return
        }
        val worker = Thread {
            try {
                block()
            } finally {
                workers.remove(Thread.currentThread())
            }
        }
        workers.add(worker)
        worker.start()
    }

    private fun postToMain(action: () -> Unit) {
        if (released) {
            return
        }
        mainHandler.post {
            if (!released) {
                action()
            }
        }
    }

    private fun absoluteUrl(path: String): String =
        EnvironmentConfig.PROD_BASE_URL.trimEnd('/') + "/" + path.trimStart('/')

    private companion object {
        const val UPDATES_DIRECTORY = "updates"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val STATUS_DOWNLOADING = "downloading"
        const val STATUS_DOWNLOADED = "downloaded"
        const val STATUS_INVALID = "invalid"
        const val STATUS_FAILED = "failed"
        const val CONNECT_TIMEOUT_MS = 12_000
        const val READ_TIMEOUT_MS = 12_000
        const val DOWNLOAD_READ_TIMEOUT_MS = 60_000
    }
}
