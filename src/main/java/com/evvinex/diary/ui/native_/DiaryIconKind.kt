/*
 * Enumerates eleven icon kinds, which BottomSection refers to for each section's icon.
 */
package com.evvinex.diary.ui.native_

enum class DiaryIconKind { Home, Calendar, Homework, Students, Payments, Account, More, Back, Book, Assistant, Lesson }
