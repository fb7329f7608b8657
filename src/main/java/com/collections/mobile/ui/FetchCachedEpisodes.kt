/*
 * Loads a collection item's cached episodes through the view model's API client, turning a null
 * reply into an empty list.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode

internal suspend fun CollectionViewModel.fetchCachedEpisodes(
    collection: CollectionSummary,
    item: CollectionItemSummary
): List<SeriesEpisode> = apiClient.getCachedEpisodes(collection.id, item.id).orEmpty()
