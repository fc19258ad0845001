/*
 * Opens a URL in another app and reports whether an activity was started. intent: URLs are parsed
 * into the Intent they describe, and anything else becomes ACTION_VIEW. Failures show a toast in
 * German or Russian, picked by the language provider with Russian as the default, and return
 * false.
 */
package com.evvinex.diary.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.evvinex.diary.localization.AppLanguage

class ExternalIntentLauncher(
    private val context: Context,
    private val languageProvider: () -> String = { "ru" }
) {

    fun open(url: String): Boolean {
        return try {
            val intent = if (url.startsWith("intent:", ignoreCase = true)) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }

            // BROWSABLE plus a null component limits the target to activities that accept
            // browsable links. This way an intent: URL cannot name a specific component, and the
            // same rule applies to its selector.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector?.let { selector ->
                selector.addCategory(Intent.CATEGORY_BROWSABLE)
                selector.component = null
            }
            // This is the standard browser extra naming the calling app, which lets a browser
            // reuse one tab for it.
            intent.putExtra("com.android.browser.application_id", context.packageName)
            // Assigning the flags replaces any flags parsed from an intent: URL. NEW_TASK allows
            // starting from a non-Activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(intent)
            true
        } catch (throwable: Throwable) {
            try {
                if (throwable is ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        tr(
                            ru = "Не найдено приложение для открытия ссылки",
                            de = "Keine App zum Öffnen des Links gefunden"
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        tr(
                            ru = "Не удалось открыть ссылку",
                            de = "Der Link konnte nicht geöffnet werden"
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (_: Throwable) {
                // A failing toast still reports the link as not opened
            }

            false
        }
    }

    // Chooses the German text when the provider's language counts as German, and the Russian text
    // otherwise.
    private fun tr(ru: String, de: String): String {
        return if (AppLanguage.isGerman(languageProvider())) de else ru
    }
}
