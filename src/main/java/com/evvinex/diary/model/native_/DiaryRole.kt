package com.evvinex.diary.model.native_

/**
 * Role of the signed-in user, built from a role string.
 */
enum class DiaryRole {
    /** Teacher; the `admin` role string also maps here. */
    TEACHER,

    /**
     * Only the exact word student matches; variants such as students become UNKNOWN.
     */
    STUDENT,

    PARENT,

    /** Any role string that [from] does not recognise. */
    UNKNOWN;

    /**
     * lowercase() is locale-invariant, so " ADMIN " parses to TEACHER on every device.
     */
    companion object {
        /**
         * Parse a role string. Surrounding whitespace and case are ignored.
         * Unknown values map to [UNKNOWN] rather than throwing.
         */
        fun from(raw: String): DiaryRole = when (raw.trim().lowercase()) {
            "teacher", "admin" -> TEACHER
            "student" -> STUDENT
            "parent" -> PARENT
            else -> UNKNOWN
        }
    }
}
