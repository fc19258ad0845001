package com.evvinex.diary.ui.native_

// Orders lessons by date, newest first.
class NativeV1HomeworkDateDescendingComparator :
    Comparator<NativeLessonItem> {

    override fun compare(a: NativeLessonItem, b: NativeLessonItem): Int {
        // Arguments are swapped for newest-first order.
        return compareValues(b.date, a.date)
    }
}
