/*
 * Holds the details of one album; spotifyAlbumUrl defaults to an empty string when not given.
 */
package com.collections.mobile.data

data class AlbumMetadata(
    val id: String,
    val title: String,
    val artist: String,
    val year: Int,
    val genre: String,
    val format: String,
    val label: String,
    val description: String,
    val imageUrl: String,
    val spotifyAlbumUrl: String = "",
)
