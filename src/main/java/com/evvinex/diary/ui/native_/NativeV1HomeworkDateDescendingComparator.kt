package com.evvinex.diary.ui.native_

// Orders lessons by date, newest first.
class NativeV1HomeworkDateDescendingComparator<T> :
    Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // Arguments are swapped for newest-first order; null dates therefore sort last.
        return compareValues((b as NativeLessonItem).date, (a as NativeLessonItem).date)
    }
}
