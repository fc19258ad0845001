/*
 * Adapts a navigator's root replacement into a function that takes a destination, so callers can
 * pass it as a plain lambda.
 */
package com.evvinex.diary.ui.native_

import com.evvinex.diary.navigation.NativeDestination
import com.evvinex.diary.navigation.NativeNavigator

internal class NavigatorReplaceRoot(private val navigator: NativeNavigator) : (NativeDestination) -> Unit {
    override fun invoke(destination: NativeDestination) = navigator.replaceRoot(destination)
}
