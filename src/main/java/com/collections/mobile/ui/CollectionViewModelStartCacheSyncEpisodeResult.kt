/*
 * Wraps one API call as a suspend function of a coroutine scope and returns the episode list for
 * one item in one collection.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode
import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartCacheSyncEpisodeResult(
    private val viewModel: CollectionViewModel,
    private val collection: CollectionSummary,
    private val item: CollectionItemSummary,
) : suspend (CoroutineScope) -> List<SeriesEpisode> {
    override suspend fun invoke(scope: CoroutineScope): List<SeriesEpisode> {
        // The scope argument goes unused, and client exceptions reach the caller.
        return viewModel.apiClient.getEpisodes(collection.id, item.id)
    }
}
