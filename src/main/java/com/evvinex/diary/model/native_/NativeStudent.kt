/*
 * Immutable student record holding identity, email, a kind string, and several profile and meeting
 * links.
 */
package com.evvinex.diary.model.native_

data class NativeStudent(
    val id: String,
    val name: String,
    val email: String,
    val kind: String,
    val telemostLink: String,
    val vkProfileUrl: String,
    val okProfileUrl: String,
    val parentVkProfileUrl: String,
    val parentOkProfileUrl: String,
)
