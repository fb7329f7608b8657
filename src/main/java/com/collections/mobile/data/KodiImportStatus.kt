/*
 * Snapshot of an import job: its id, state, percent, message and error, plus found, new,
 * processed, added and skipped counts kept separately for items and episodes.
 */
package com.collections.mobile.data

data class KodiImportStatus(
    val id: String,
    val state: String,
    val percent: Int,
    val message: String,
    val moviesFound: Int,
    val seriesFound: Int,
    val newItems: Int,
    val processedItems: Int,
    val addedItems: Int,
    val skippedItems: Int,
    val episodesFound: Int,
    val newEpisodes: Int,
    val processedEpisodes: Int,
    val addedEpisodes: Int,
    val skippedEpisodes: Int,
    val updatedItems: Int = 0,
    val updatedEpisodes: Int = 0,
    val updatedImages: Int = 0,
    val error: String?
)
