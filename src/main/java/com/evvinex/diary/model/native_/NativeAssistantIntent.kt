/*
 * Models the closed set of actions an assistant request can resolve to, each as an immutable data
 * class holding its fields as text, counts or flags. Since the interface is sealed, a `when`
 * expression over it must handle every variant, so adding one breaks such expressions until they
 * cover it.
 */
package com.evvinex.diary.model.native_

sealed interface NativeAssistantIntent {
    data class Theme(val theme: String) : NativeAssistantIntent
    data class DeleteStudent(val target: String) : NativeAssistantIntent
    data class Navigate(val section: String) : NativeAssistantIntent
    data class AddStudent(val name: String, val email: String) : NativeAssistantIntent
    /**
     * Dates stay as raw `dateText`; nothing here parses or checks them.
     */
    data class AddLesson(
        val target: String,
        val book: String,
        val dateText: String,
        val homework: String,
        val stoppedAt: String,
        val gameLinks: String,
    ) : NativeAssistantIntent
    data class AddSubscription(
        val target: String,
        val count: Int,
        val dateText: String,
        val note: String,
    ) : NativeAssistantIntent
    data class ToggleSubscription(val target: String, val enabled: Boolean) : NativeAssistantIntent
    /**
     * Carries `clear` next to `link`, so one variant covers both setting and clearing.
     */
    data class SocialLink(
        val target: String,
        val provider: String,
        val audience: String,
        val link: String,
        val clear: Boolean,
    ) : NativeAssistantIntent
    data class LegacySchedule(val command: String) : NativeAssistantIntent
    /**
     * Holds only reply text instead of action fields.
     */
    data class Unsupported(val reply: String) : NativeAssistantIntent
}
