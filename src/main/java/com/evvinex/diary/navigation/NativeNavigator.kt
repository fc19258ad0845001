package com.evvinex.diary.navigation

import androidx.compose.runtime.mutableStateListOf

/**
 * A back stack held as Compose state, so reading current or canGoBack recomposes on every change.
 * It always holds at least the root destination.
 */
class NativeNavigator(root: NativeDestination = NativeDestination.Home) {
    private val stack = mutableStateListOf(root)

    val current: NativeDestination get() = stack.last()

    val canGoBack: Boolean get() = stack.size > 1

    fun navigate(destination: NativeDestination) {
        stack.add(destination)
    }

    fun replaceRoot(destination: NativeDestination) {
        stack.clear()
        stack.add(destination)
    }

    // Returns whether a destination was popped; the root is never removed.
    fun back(): Boolean {
        if (!canGoBack) return false
        stack.removeAt(stack.lastIndex)
        return true
    }
}
