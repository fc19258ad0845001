/*
 * Holds one file's bytes and metadata; fieldName defaults to "file" when omitted.
 */
package com.evvinex.diary.model.native_

data class NativeUpload(
    val fieldName: String = "file",
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
