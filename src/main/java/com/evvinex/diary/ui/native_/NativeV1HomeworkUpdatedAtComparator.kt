package com.evvinex.diary.ui.native_

import com.evvinex.diary.model.native_.NativeHomeworkItem

// Falls back to the most recently updated homework first when the previous comparator ties.
class NativeV1HomeworkUpdatedAtComparator(
    private val previous: Comparator<NativeHomeworkItem>,
) : Comparator<NativeHomeworkItem> {

    override fun compare(a: NativeHomeworkItem, b: NativeHomeworkItem): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Arguments are swapped so later updatedAt comes first.
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
