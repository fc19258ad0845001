/*
 * Collects the object entries of a nullable JSON array into a list.
 */
package com.evvinex.diary.ui.native_

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray?.jsonObjects(): List<JSONObject> {
    if (this == null) return emptyList()
    val result = mutableListOf<JSONObject>()
    for (i in 0 until length()) {
        // Entries that are not JSON objects are skipped.
        optJSONObject(i)?.let(result::add)
    }
    return result
}
