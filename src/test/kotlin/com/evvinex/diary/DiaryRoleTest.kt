/*
 * Checks that DiaryRole.from trims surrounding whitespace, ignores case, treats "admin" as TEACHER
 * and maps any other string to UNKNOWN, whatever the default locale.
 */
package com.evvinex.diary

import com.evvinex.diary.model.native_.DiaryRole
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** The role string of the session decides which diary a user gets. */
class DiaryRoleTest {
    @Test fun roleStringsIgnoreSpacesAndCaseAndAdminIsATeacher() {
        assertEquals(DiaryRole.TEACHER, DiaryRole.from(" Teacher "))
        assertEquals(DiaryRole.TEACHER, DiaryRole.from("admin"))
        assertEquals(DiaryRole.STUDENT, DiaryRole.from("STUDENT"))
        assertEquals(DiaryRole.PARENT, DiaryRole.from("\tparent\n"))
    }

    @Test fun unknownStringsAreUnknown() {
        listOf("", "students", "moderator", "teach er").forEach {
            // The input string is the assertion message, so a failure names the string that broke;
            // "teach er" shows that only the ends are trimmed and inner spaces stay.
            assertEquals(it, DiaryRole.UNKNOWN, DiaryRole.from(it))
        }
    }

    @Test fun parsingDoesNotDependOnTheDeviceLocale() {
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr")) // Turkish lower-cases "I" to a dotless "ı"
            assertEquals(DiaryRole.TEACHER, DiaryRole.from(" ADMIN "))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
