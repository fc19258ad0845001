/*
 * Describes one book: its id, name, URL, file metadata and byte size.
 */
package com.evvinex.diary.model.native_

data class NativeBook(
  val id: String,
  val name: String,
  val url: String,
  val fileName: String,
  val mimeType: String,
  val sizeBytes: Long,
)
