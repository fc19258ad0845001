package com.evvinex.diary.navigation

import com.evvinex.diary.model.native_.NativeBook

/**
 * The sections of the diary, and a book opened as a material page.
 */
sealed interface NativeDestination {
    data object Home : NativeDestination
    data object Calendar : NativeDestination
    data object Homework : NativeDestination
    data object Students : NativeDestination
    data object Books : NativeDestination
    data object Subscriptions : NativeDestination
    data object Account : NativeDestination
    data object More : NativeDestination
    data class Material(val book: NativeBook) : NativeDestination
}
