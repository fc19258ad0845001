/*
 * Groups a diary snapshot with its lessons and string-keyed homework metadata.
 */
package com.evvinex.diary.ui.native_

import com.evvinex.diary.model.native_.NativeDiarySnapshot

internal data class LoadedDiary(
    val snapshot: NativeDiarySnapshot,
    val lessons: List<NativeLessonItem>,
    val homeworkMeta: Map<String, NativeHomeworkMeta>,
)
