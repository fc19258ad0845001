/*
 * User account record pairing a DiaryRole with separate admin and email-verified flags.
 */
package com.evvinex.diary.model.native_

data class NativeUser(
    val id: String,
    val email: String,
    val fullName: String,
    val role: DiaryRole,
    val isAdmin: Boolean,
    val emailVerified: Boolean,
)
