/*
 * Pairs a destination with an icon; data class equality compares both.
 */
package com.evvinex.diary.ui.native_

import com.evvinex.diary.navigation.NativeDestination

internal data class RailSection(val target: NativeDestination, val icon: DiaryIconKind)
