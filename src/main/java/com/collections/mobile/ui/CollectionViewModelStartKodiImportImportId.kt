/*
 * Starts a Kodi import from the given database settings and returns its import id, as a suspend
 * function whose scope argument is unused.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.KodiDatabaseSettings
import kotlinx.coroutines.CoroutineScope

internal class CollectionViewModelStartKodiImportImportId(
    private val viewModel: CollectionViewModel,
    private val normalizedDatabase: KodiDatabaseSettings,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return viewModel.apiClient.startKodiImport(normalizedDatabase)
    }
}
