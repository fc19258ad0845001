/*
 * JSON read helpers that skip nulls and blanks instead of throwing.
 */
package com.evvinex.diary.model.native_

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing keys and JSON null both give "". Other values are stringified and trimmed, so a number 5
 * gives "5".
 */
internal fun JSONObject.cleanString(key: String): String =
  opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()

internal fun JSONArray?.objects(): Sequence<JSONObject> = sequence {
  // A null array gives an empty sequence. Entries that are not objects are skipped.
  if (this@objects == null) return@sequence
  for (index in 0 until length()) {
    optJSONObject(index)?.let { yield(it) }
  }
}

internal fun JSONArray?.strings(): List<String> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      // Entries that are blank after trimming are dropped.
      optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
    }
  }
}
