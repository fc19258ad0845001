/*
 * Wraps a navigator's back call as a function value that returns its Boolean result.
 */
package com.evvinex.diary.ui.native_

import com.evvinex.diary.navigation.NativeNavigator

internal class NavigatorBackAction(private val navigator: NativeNavigator) : () -> Boolean {
    override fun invoke(): Boolean = navigator.back()
}
