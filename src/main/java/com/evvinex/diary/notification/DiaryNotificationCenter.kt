package com.evvinex.diary.notification

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evvinex.diary.MainActivity
import com.evvinex.diary.data.DiaryApiClient
import com.evvinex.diary.data.NativeDiaryRepository
import com.evvinex.diary.localization.AppLanguage

/**
 * Shows how many reschedule requests wait for a decision. There is a single notification with a
 * fixed id, so each check replaces the previous one or removes it.
 */
object DiaryNotificationCenter {
    private const val CHANNEL_ID = "diary_reschedule"
    private const val CHANNEL_NAME = "Запросы переноса"
    private const val RESCHEDULE_NOTIFICATION_ID = 4201

    fun initialize(application: Application) {
        createChannel(application)
    }

    /**
     * Loads the diary on a background thread. A failed load, for example without a session or
     * network, leaves the current notification as it is.
     */
    fun checkNow(context: Context) {
        val appContext = context.applicationContext
        Thread {
            val pending = try {
                NativeDiaryRepository(DiaryApiClient()).load().pendingRescheduleCount
            } catch (error: Exception) {
                return@Thread
            }
            runCatching { showPendingReschedules(appContext, pending) }
        }.start()
    }

    private fun showPendingReschedules(context: Context, pending: Int) {
        val manager = NotificationManagerCompat.from(context)
        if (pending <= 0) {
            manager.cancel(RESCHEDULE_NOTIFICATION_ID)
            return
        }
        if (!canNotify(context)) {
            return
        }
        // The channel is created here too, in case initialize has not run in this process.
        createChannel(context)

        val german = AppLanguage.isGerman(AppLanguage.stored(context))
        val title = if (german) "Verschiebungsanfragen" else "Запросы на перенос"
        val text = if (german) "Warten auf Entscheidung: $pending" else "Ожидают решения: $pending"

        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            // A replaced notification with the same count does not sound again.
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            manager.notify(RESCHEDULE_NOTIFICATION_ID, notification)
        } catch (error: SecurityException) {
            // The permission was revoked between the check and the post.
        }
    }

    // On API 33+ the runtime permission is needed as well as notifications being switched on.
    private fun canNotify(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Creating an existing channel again is a no-op, so this is safe to call on every check.
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
