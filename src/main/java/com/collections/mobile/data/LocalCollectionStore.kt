package com.collections.mobile.data

import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
    // getJSONObject throws if any element is not an object.
    for (index in 0 until length()) block(getJSONObject(index))
}

private fun JSONObject?.toStringMap(): Map<String, String> {
    // Null input gives an empty map.
    if (this == null) return emptyMap()
    val out = mutableMapOf<String, String>()
    keys().forEach { key -> out[key] = optString(key) }
    return out
}
