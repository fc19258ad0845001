/*
 * Holds one published update, and notes returns the German text when AppLanguage.isGerman accepts
 * the language, otherwise the Russian text.
 */
package com.evvinex.diary.update

import com.evvinex.diary.localization.AppLanguage

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notesRu: String,
    val notesDe: String
) {
    fun notes(language: String): String = if (AppLanguage.isGerman(language)) notesDe else notesRu
}
