/*
 * Marks one episode of a series item watched or unwatched on the server by collection, item and
 * episode id, and returns the updated episode.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode

internal suspend fun CollectionViewModel.setEpisodeWatchedRemotely(
    collection: CollectionSummary,
    item: CollectionItemDetails,
    episode: SeriesEpisode,
    isWatched: Boolean
): SeriesEpisode = apiClient.setEpisodeWatched(
    collection.id,
    item.id,
    episode.id,
    isWatched
)
