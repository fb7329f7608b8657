/*
 * Savers flatten string maps and field definitions into flat lists for Compose saved state, then
 * rebuild them in fixed-size chunks; a helper fingerprints item drafts.
 */
package com.collections.mobile.ui

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.collections.mobile.data.CollectionFieldDefinition
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the map as alternating key and value, so {a=1} becomes [a, 1].
 */
val StringMapSaver: Saver<Map<String, String>, Any> = listSaver(
    save = { values -> values.entries.flatMap { listOf(it.key, it.value) } },
    restore = { values ->
        values.chunked(2).associate { it[0] to it[1] }
    },
)

// Stable JSON form of an item draft; custom values are sorted by key so equal drafts compare equal.
fun itemDraftFingerprint(fields: List<String>, customValues: Map<String, String>): String {
    val array = JSONArray().put(JSONArray(fields))
    val values = JSONObject()
    // Sorting makes {b=2, a=1} and {a=1, b=2} serialize identically.
    for ((key, value) in customValues.toSortedMap()) {
        values.put(key, value)
    }
    return array.put(values).toString()
}

val CollectionFieldsSaver: Saver<List<CollectionFieldDefinition>, Any> = listSaver(
    save = { fields -> fields.flatMap { listOf(it.name, it.length, it.multiline) } },
    restore = { values ->
        values.chunked(3).map {
            CollectionFieldDefinition(
                name = it[0] as String,
                length = it[1] as Int,
                multiline = it[2] as Boolean,
            )
        }
    },
)
