/*
 * Fetches a collection's item list as a suspend function of a coroutine scope, which it ignores.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartCacheSyncItems(
    private val viewModel: CollectionViewModel,
    private val collection: CollectionSummary,
) : suspend (CoroutineScope) -> List<CollectionItemSummary> {
    override suspend fun invoke(scope: CoroutineScope): List<CollectionItemSummary> {
        // The result is discarded, and an exception thrown here ends the call before the items are
        // fetched.
        viewModel.apiClient.getCollection(collection.id)
        return viewModel.apiClient.getItems(collection.id)
    }
}
