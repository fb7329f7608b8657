/*
 * Extends the view model with a suspend routine that walks the given collections and their items
 * in order, running each remote or disk step on Dispatchers.IO and publishing progress through
 * _uiState. Every failed step or lost connection sets aborted and leaves all nested loops through
 * the syncLoops label. The steps must run in order: progress is reset, the loops run, details are
 * marked refreshed only after a clean run, and progress is cleared last.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Pre-caches every item of the given collections:
 * - Item details are fetched unless already cached (all of them when a full refresh is due).
 * - Series episodes come from the cache when present, otherwise they are fetched.
 * - Episode and item thumbnails are downloaded when not cached yet.
 * Stops at the first failure or lost connection; a full run marks the details as refreshed.
 */
internal suspend fun CollectionViewModel.runCacheSync(collections: List<CollectionSummary>) {
    // Uses each collection's reported itemCount, and a negative sum becomes 0; if the fetched
    // items differ in number, processed may never reach this total.
    val totalItems = collections.sumOf { it.itemCount }.coerceAtLeast(0)
    var processed = 0
    var aborted = false
    // Read once before the loops, so every item in this run follows the same refresh decision.
    val refreshAllMetadata = apiClient.shouldRefreshAllDetails()

    _uiState.update {
        it.copy(
            cacheSyncProgress = CacheSyncProgress(completed = 0, total = totalItems)
        )
    }

    // The label lets one return leave the collection, item and episode loops together while still
    // reaching the final state updates below.
    run syncLoops@{
        for (collection in collections) {
            val items = runCatching {
                withContext(Dispatchers.IO) {
                    CollectionViewModelStartCacheSyncItems(this@runCacheSync, collection).invoke(this)
                }
            }.getOrElse {
                aborted = true
                return@syncLoops
            }
            // Connection is checked again after each successful step, because a call can succeed
            // while the connection drops.
            if (!apiClient.isConnected) {
                aborted = true
                return@syncLoops
            }

            for (item in items) {
                if (refreshAllMetadata || !apiClient.hasCachedItem(collection.id, item.id)) {
                    val metadataOk = runCatching {
                        withContext(Dispatchers.IO) {
                            fetchCachedItemDetails(collection, item)
                        }
                    }.isSuccess
                    if (!metadataOk || !apiClient.isConnected) {
                        aborted = true
                        return@syncLoops
                    }
                }

                val episodes = if (isSeriesCollectionType(collection.type)) {
                    // This cached read is not wrapped in runCatching, so an exception here leaves
                    // runCacheSync instead of setting aborted.
                    if (!refreshAllMetadata && apiClient.hasCachedEpisodes(collection.id, item.id)) {
                        withContext(Dispatchers.IO) {
                            fetchCachedEpisodes(collection, item)
                        }
                    } else {
                        val episodeResult = runCatching {
                            withContext(Dispatchers.IO) {
                                CollectionViewModelStartCacheSyncEpisodeResult(this@runCacheSync, collection, item).invoke(this)
                            }
                        }
                        if (episodeResult.isFailure || !apiClient.isConnected) {
                            aborted = true
                            return@syncLoops
                        }
                        // A failure has already returned above, so this yields the fetched episode
                        // list.
                        episodeResult.getOrDefault(emptyList())
                    }
                } else {
                    emptyList()
                }

                for (episode in episodes) {
                    val episodeImage = episode.imageUrl
                    if (!episodeImage.isNullOrBlank() && !apiClient.hasCachedThumbnail(episodeImage)) {
                        val episodeOk = runCatching {
                            withContext(Dispatchers.IO) {
                                CollectionViewModelStartCacheSyncImageResult(this@runCacheSync, episodeImage).invoke(this)
                            }
                        }.isSuccess
                        if (!episodeOk || !apiClient.isConnected) {
                            aborted = true
                            return@syncLoops
                        }
                    }
                }

                val itemImage = item.imageUrl
                if (!itemImage.isNullOrBlank() && !apiClient.hasCachedThumbnail(itemImage)) {
                    val thumbOk = runCatching {
                        withContext(Dispatchers.IO) {
                            CollectionViewModelStartCacheSyncImageResultDownload(this@runCacheSync, itemImage).invoke(this)
                        }
                    }.isSuccess
                    if (!thumbOk || !apiClient.isConnected) {
                        aborted = true
                        return@syncLoops
                    }
                }

                // The count advances only after an item's details, episodes and thumbnail are all
                // handled. The UI is updated every tenth item and at the last one: with 25 items
                // it updates at 10, 20 and 25.
                processed += 1
                if (processed % 10 == 0 || processed == totalItems) {
                    _uiState.update {
                        it.copy(
                            connectionStatus = ServiceConnectionStatus.CONNECTED,
                            cacheSyncProgress = CacheSyncProgress(completed = processed, total = totalItems)
                        )
                    }
                }
            }
        }
    }

    // An aborted run leaves the refresh marker untouched, so a due full refresh is still due next
    // time.
    if (!aborted) {
        apiClient.markFullDetailsRefreshed()
    }

    // Runs after both outcomes and clears progress; status is recomputed because the loop forced
    // it to CONNECTED.
    _uiState.update {
        it.copy(
            connectionStatus = currentConnectionStatus(),
            cacheSyncProgress = null
        )
    }
}
