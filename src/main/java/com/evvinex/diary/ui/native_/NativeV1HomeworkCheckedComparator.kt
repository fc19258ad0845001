package com.evvinex.diary.ui.native_

import com.evvinex.diary.model.native_.NativeHomeworkItem

// Puts unchecked homework before checked homework.
class NativeV1HomeworkCheckedComparator<T> :
    Comparator<T> {

    override fun compare(a: T, b: T): Int {
        // compareValues orders false before true, so unchecked items sort first; any
        // non-NativeHomeworkItem throws ClassCastException.
        return compareValues((a as NativeHomeworkItem).isChecked, (b as NativeHomeworkItem).isChecked)
    }
}
