/*
 * Loads an item, its collection and, if asked, the item's episodes from the remote API, and
 * returns all three as a Triple.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionDetails
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode

internal suspend fun CollectionViewModel.fetchItemDetails(
    collection: CollectionSummary,
    item: CollectionItemSummary,
    includeEpisodes: Boolean
): Triple<CollectionItemDetails, CollectionDetails, List<SeriesEpisode>> {
    // The requests run one after another, so if one throws, the later ones are skipped.
    val loadedItem = apiClient.getItem(collection.id, item.id)
    val loadedCollection = apiClient.getCollection(collection.id)
    val loadedEpisodes = if (includeEpisodes) {
        apiClient.getEpisodes(collection.id, item.id)
    } else {
        // Without episodes, the third value is an empty list.
        emptyList()
    }
    return Triple(loadedItem, loadedCollection, loadedEpisodes)
}
