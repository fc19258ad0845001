package com.evvinex.diary.ui.native_

import com.evvinex.diary.model.native_.NativeHomeworkItem

// Falls back to the most recently updated homework first when the previous comparator ties.
class NativeV1HomeworkUpdatedAtComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Arguments are swapped so later updatedAt comes first; null values sort last.
        return compareValues((b as NativeHomeworkItem).updatedAt, (a as NativeHomeworkItem).updatedAt)
    }
}
