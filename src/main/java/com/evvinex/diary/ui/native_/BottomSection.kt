/*
 * Bundles a navigation destination with the icon kind and text label shown for it.
 */
package com.evvinex.diary.ui.native_

import com.evvinex.diary.navigation.NativeDestination

internal data class BottomSection(
    val target: NativeDestination,
    val icon: DiaryIconKind,
    val label: String,
)
