package com.evvinex.diary.localization

import android.content.Context
import java.util.Locale

/**
 * The app speaks Russian and German. Every stored or received language code goes through
 * normalize, so anything that is not German reads as Russian.
 */
object AppLanguage {
    fun normalize(language: String?): String =
        if (language?.trim()?.lowercase()?.startsWith("de") == true) "de" else "ru"

    fun isGerman(language: String?): Boolean = normalize(language) == "de"

    fun locale(language: String?): Locale = Locale.forLanguageTag(normalize(language))

    // The language MainActivity stores (its preference file and key), for parts that run without it.
    fun stored(context: Context): String =
        normalize(context.getSharedPreferences("diary_app_preferences", Context.MODE_PRIVATE).getString("language", "ru"))
}
