/*
 * Fetches one item's details by passing the collection id and item id to the API client's getItem
 * call.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary

internal suspend fun CollectionViewModel.fetchCachedItemDetails(
    collection: CollectionSummary,
    item: CollectionItemSummary
): CollectionItemDetails = apiClient.getItem(collection.id, item.id)
