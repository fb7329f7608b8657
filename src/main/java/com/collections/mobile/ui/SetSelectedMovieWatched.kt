/*
 * Sets an item's watched flag through the API client by collection and item id, and returns the
 * item details it sends back.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary

internal suspend fun CollectionViewModel.setSelectedMovieWatchedRemotely(
    collection: CollectionSummary,
    item: CollectionItemDetails,
    isWatched: Boolean
): CollectionItemDetails = apiClient.setItemWatched(
    collection.id,
    item.id,
    isWatched
)
