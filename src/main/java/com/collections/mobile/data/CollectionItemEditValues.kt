/*
 * Immutable value for an item's editable attributes; every property has a default of empty text,
 * zero or an empty map, so an instance can be built with no arguments.
 */
package com.collections.mobile.data

data class CollectionItemEditValues(
    val itemCategory: String = "",
    val creator: String = "",
    val year: Int = 0,
    val genre: String = "",
    val actors: String = "",
    val imdbId: String = "",
    val runtimeMinutes: Int = 0,
    val rating: Double = 0.0,
    val seasons: Int = 0,
    val totalEpisodes: Int = 0,
    val network: String = "",
    val addedDate: String = "",
    val location: String = "",
    val notes: String = "",
    val customValues: Map<String, String> = emptyMap()
)
