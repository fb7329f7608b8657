/*
 * Loads one item's details into the UI state in two stages. First it reads the cached item,
 * collection and episodes on the IO dispatcher and shows them. Then, unless the API client uses
 * local storage, it fetches fresh data and replaces them. Each stage writes to _uiState only while
 * requestedItem and the selected collection still match the arguments, so a late result for an
 * item the user has left is dropped. A fetch failure is shown as an error only when no cached view
 * could be shown.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// Shows cached data first, then refreshes from the server unless local storage is in use.
internal suspend fun CollectionViewModel.loadItemDetails(
    collection: CollectionSummary,
    activeCollectionDetails: CollectionDetails?,
    item: CollectionItemSummary,
) {
    val isSeries = isSeriesCollectionType(collection.type)
    val cached = withContext(Dispatchers.IO) {
        loadCachedItem(collection, item, isSeries)
    }
    val cachedItem = cached?.first
    // The caller's collection details win over the cached ones, so passing them lets the cached
    // stage run even when the cache has no collection.
    val initialCollectionDetails = activeCollectionDetails ?: cached?.second
    val cachedEpisodes = cached?.third
    if (cachedItem != null && initialCollectionDetails != null && requestedItem?.id == item.id && _uiState.value.selectedCollection?.id == collection.id) {
        _uiState.update {
            // A non-series item counts its episodes as loaded at once, while a series needs a
            // non-null cached episode list for that.
            it.copy(
                selectedItem = cachedItem,
                collectionDetails = initialCollectionDetails,
                episodes = cachedEpisodes ?: emptyList(),
                episodesLoaded = !isSeries || cachedEpisodes != null,
                isLoading = false,
                error = null,
            )
        }
    }

    if (apiClient.usesLocalStorage) {
        // Local storage has no remote fallback, so a missing cached item or collection is final
        // and reported as an error.
        if (cachedItem == null || initialCollectionDetails == null) {
            showError(IllegalStateException("The item could not be read from local storage."))
        }
        return
    }

    runCatching {
        withContext(Dispatchers.IO) {
            fetchItemDetails(collection, item, isSeries)
        }
    }.onSuccess { (remoteItem, remoteCollection, remoteEpisodes) ->
        if (requestedItem?.id == item.id && _uiState.value.selectedCollection?.id == collection.id) {
            // While offline, the caller's details are kept: for example, not connected with active
            // details given keeps them, and with no active details the remote copy is used.
            val freshCollection = if (apiClient.isConnected || activeCollectionDetails == null) remoteCollection else activeCollectionDetails
            _uiState.update {
                it.copy(
                    selectedItem = remoteItem,
                    collectionDetails = freshCollection,
                    episodes = remoteEpisodes,
                    isLoading = false,
                    episodesLoaded = true,
                    connectionStatus = currentConnectionStatus(),
                    error = null,
                )
            }
        }
    }.onFailure { error ->
        if (requestedItem?.id == item.id && _uiState.value.selectedCollection?.id == collection.id) {
            // A cached view is already on screen, so the failure only ends loading and refreshes
            // the connection status rather than replacing content.
            if (cachedItem != null && initialCollectionDetails != null) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        connectionStatus = currentConnectionStatus(),
                    )
                }
            } else {
                showError(error)
            }
        }
    }
}
