/*
 * Persists each list view state as a JSON string under a per-collection key, reading and writing
 * through two injected functions. The Context constructor backs both functions with the private
 * collection_list_views SharedPreferences. Both save and load pass the state through normalized(),
 * and the short JSON names index and offset must match between them.
 */
package com.collections.mobile.data

import android.content.Context
import org.json.JSONObject
import java.util.Locale

class CollectionListViewStore(
    private val readValue: (String) -> String?,
    private val writeValue: (String, String) -> Unit
) {
    /**
     * apply() commits the edit asynchronously, so a write returns before it reaches disk.
     */
    constructor(context: Context) : this(
        readValue = { key -> context.getSharedPreferences("collection_list_views", Context.MODE_PRIVATE).getString(key, null) },
        writeValue = { key, value ->
            context.getSharedPreferences("collection_list_views", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply()
        }
    )

    fun load(key: String, default: CollectionListViewState = CollectionListViewState()): CollectionListViewState {
        return runCatching {
            // A missing key returns the default directly, and malformed JSON throws, so
            // runCatching also yields the default.
            val raw = readValue(key) ?: return default
            val json = JSONObject(raw)
            // Absent fields take the opt defaults: empty string, false or 0.
            CollectionListViewState(
                query = json.optString("query"),
                sort = json.optString("sort", "NEWEST"),
                category = json.optString("category"),
                favoritesOnly = json.optBoolean("favoritesOnly"),
                firstVisibleIndex = json.optInt("index"),
                firstVisibleOffset = json.optInt("offset"),
                genre = json.optString("genre")
            ).normalized()
        }.getOrDefault(default)
    }

    fun save(key: String, value: CollectionListViewState) {
        val normalized = value.normalized()
        val json = JSONObject()
            .put("query", normalized.query)
            .put("sort", normalized.sort)
            .put("category", normalized.category)
            .put("favoritesOnly", normalized.favoritesOnly)
            .put("index", normalized.firstVisibleIndex)
            .put("offset", normalized.firstVisibleOffset)
            .put("genre", normalized.genre)
        writeValue(key, json.toString())
    }

    companion object {
        fun key(mode: String, hostname: String, port: Int, collectionId: String): String {
            // Local keys leave out host and port, while remote hosts are trimmed and lowercased,
            // so " NAS ", 8080, "c1" gives remote:nas:8080:c1.
            if (mode == "LOCAL") return "local:$collectionId"
            return "remote:${hostname.trim().lowercase(Locale.ROOT)}:$port:$collectionId"
        }
    }
}
