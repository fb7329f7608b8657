/*
 * Holds the fetched details of one title as immutable values: text fields, a rating, and counts
 * for runtime, seasons and episodes.
 */
package com.collections.mobile.data

data class ImdbTitleMetadata(
    val id: String,
    val title: String,
    val year: Int,
    val description: String,
    val genre: String,
    val actors: String,
    val creator: String,
    val runtimeMinutes: Int,
    val rating: Double,
    val seasons: Int,
    val totalEpisodes: Int,
    val network: String,
    val imageUrl: String,
)
