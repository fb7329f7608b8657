/*
 * Fetches the current Kodi import status for one import id, as a suspend function whose scope
 * argument is unused.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.KodiImportStatus
import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartKodiImportStatus(
    private val viewModel: CollectionViewModel,
    private val importId: String,
) : suspend (CoroutineScope) -> KodiImportStatus {
    override suspend fun invoke(scope: CoroutineScope): KodiImportStatus {
        return viewModel.apiClient.getKodiImportStatus(importId)
    }
}
