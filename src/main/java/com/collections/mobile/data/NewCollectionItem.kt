package com.collections.mobile.data

/**
 * New item to be added to a collection.
 */
data class NewCollectionItem(
    val title: String,
    val itemCategory: String = "",
    val creator: String = "",
    val year: String = "",
    val genre: String = "",
    val actors: String = "",
    val imdbId: String = "",
    val runtimeMinutes: String = "",
    val rating: String = "",
    val seasons: String = "",
    val totalEpisodes: String = "",
    val network: String = "",
    val addedDate: String = "",
    val location: String = "",
    val description: String = "",
    val notes: String = "",
    val isFavorite: Boolean = false,
    val isWatched: Boolean = false,
    val removeImage: Boolean = false,
    val customValues: Map<String, String> = emptyMap()
)
