/*
 * Downloads an episode image from the given URL as a suspend function of an unused scope,
 * returning nullable bytes.
 */
package com.collections.mobile.ui

import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartCacheSyncImageResult(
    private val viewModel: CollectionViewModel,
    private val episodeImageUrl: String,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        return viewModel.apiClient.getImage(episodeImageUrl)
    }
}
