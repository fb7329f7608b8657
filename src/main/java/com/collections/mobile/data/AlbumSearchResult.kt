/*
 * Holds one album search hit; releaseId defaults to an empty string when not given.
 */
package com.collections.mobile.data

data class AlbumSearchResult(
    val id: String,
    val title: String,
    val artist: String,
    val year: Int,
    val releaseType: String,
    val disambiguation: String,
    val imageUrl: String,
    val releaseId: String = "",
)
