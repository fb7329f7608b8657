/*
 * Supplies a series item's episodes from the API client, either by a suspending fetch or from the
 * cache.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode

internal suspend fun CollectionViewModel.fetchEpisodes(collection: CollectionSummary, item: CollectionItemDetails): List<SeriesEpisode> =
    apiClient.getEpisodes(collection.id, item.id)

/**
 * Any exception while reading the cache gives null, which tells callers that no cached episodes
 * are available.
 */
internal fun CollectionViewModel.loadCachedEpisodes(collection: CollectionSummary, item: CollectionItemDetails): List<SeriesEpisode>? =
    runCatching { apiClient.getCachedEpisodes(collection.id, item.id) }.getOrNull()
