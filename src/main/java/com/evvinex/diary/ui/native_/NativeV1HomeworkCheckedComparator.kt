package com.evvinex.diary.ui.native_

import com.evvinex.diary.model.native_.NativeHomeworkItem

// Puts unchecked homework before checked homework.
class NativeV1HomeworkCheckedComparator :
    Comparator<NativeHomeworkItem> {

    override fun compare(a: NativeHomeworkItem, b: NativeHomeworkItem): Int {
        // compareValues orders false before true, so unchecked items sort first.
        return compareValues(a.isChecked, b.isChecked)
    }
}
