/*
 * Holds the fields of one student form; saveStudent trims them and fills in a default when the id
 * or kind is blank.
 */
package com.evvinex.diary.model.native_

data class StudentDraft(
    val id: String = "",
    val name: String,
    val email: String = "",
    val kind: String = "student",
    val telemostLink: String = "",
    val vkProfileUrl: String? = null,
    val okProfileUrl: String? = null,
    val parentVkProfileUrl: String? = null,
    val parentOkProfileUrl: String? = null,
)
