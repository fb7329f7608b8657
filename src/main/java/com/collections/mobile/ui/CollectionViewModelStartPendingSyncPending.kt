/*
 * Lists the client's pending collection items as a suspend function of an unused scope, holding
 * the API client itself rather than the view model.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.PendingCollectionItem
import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartPendingSyncPending(
    private val client: CollectionApiClient,
) : suspend (CoroutineScope) -> List<PendingCollectionItem> {
    override suspend fun invoke(scope: CoroutineScope): List<PendingCollectionItem> {
        return client.pendingItems()
    }
}
