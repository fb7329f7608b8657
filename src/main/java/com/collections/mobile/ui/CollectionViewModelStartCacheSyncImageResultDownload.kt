/*
 * Downloads the image at the given URL as a suspend function of an unused scope, returning
 * nullable bytes.
 */
package com.collections.mobile.ui

import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartCacheSyncImageResultDownload(
    private val viewModel: CollectionViewModel,
    private val imageUrl: String,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        return viewModel.apiClient.getImage(imageUrl)
    }
}
