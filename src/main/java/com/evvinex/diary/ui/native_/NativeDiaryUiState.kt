/*
 * Holds the native diary screen state as one immutable value; the defaults describe a first load
 * in progress, with no snapshot, lessons, error or pending action, and the assistant fields start
 * as empty strings.
 */
package com.evvinex.diary.ui.native_

import com.evvinex.diary.model.native_.NativeDiarySnapshot

data class NativeDiaryUiState(
    val snapshot: NativeDiarySnapshot? = null,
    val lessons: List<NativeLessonItem> = emptyList(),
    val homeworkMeta: Map<String, NativeHomeworkMeta> = emptyMap(),
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val sessionExpired: Boolean = false,
    val pendingActionId: String? = null,
    val uploadProgress: Int? = null,
    val actionMessage: String? = null,
    val assistantResult: String = "",
    val assistantNavigation: String = "",
    val assistantTheme: String = ""
)
