/*
 * Reads an item's cached details, its collection's cached details and, for series, its cached
 * episodes, and returns them together as a triple. A non-series item gets an empty episode list
 * rather than null, and an exception from any of the three reads discards all of them.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionDetails
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode

// Returns null when the cached data cannot be read.
internal fun CollectionViewModel.loadCachedItem(
    collection: CollectionSummary,
    item: CollectionItemSummary,
    isSeries: Boolean,
): Triple<CollectionItemDetails?, CollectionDetails?, List<SeriesEpisode>?>? {
    return runCatching {
        Triple(
            apiClient.getCachedItem(collection.id, item.id),
            apiClient.getCachedCollection(collection.id),
            if (isSeries) apiClient.getCachedEpisodes(collection.id, item.id) else emptyList(),
        )
    }.getOrNull()
}
