/*
 * Holds one series episode: its season and episode numbers, details, watched flag and optional
 * image URL.
 */
package com.collections.mobile.data

data class SeriesEpisode(
    val id: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val description: String,
    val runtimeMinutes: Int,
    val rating: Double,
    val isWatched: Boolean,
    val airDate: String,
    val location: String,
    val imageUrl: String?,
)
