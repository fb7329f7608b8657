package com.collections.mobile.ui

import com.collections.mobile.data.KodiDatabaseSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class CollectionViewModelStartKodiImport(
    private val viewModel: CollectionViewModel,
    private val normalizedDatabase: KodiDatabaseSettings,
) {
    /**
     * Starts the import, then polls its status every 750 ms; errors end the run by writing a
     * failed status to UI state instead of throwing.
     */
    public suspend fun run(scope: CoroutineScope) {
        val importId = try {
            withContext(Dispatchers.IO) {
                viewModel.apiClient.startKodiImport(normalizedDatabase)
            }
        } catch (error: Throwable) {
            val uiState = viewModel._uiState
            // Retries compareAndSet until no concurrent update intervenes; a null kodiImportStatus
            // stays null.
            while (true) {
                val prevValue = uiState.value
                if (uiState.compareAndSet(prevValue, prevValue.copy(kodiImportStatus = prevValue.kodiImportStatus?.copy(state = "failed", percent = 100, message = "Not connected to the Collection Data Service. The Kodi import could not start.", error = error.message)))) break
            }
            return
        }
        // Poll the import status until it completes or fails, or the scope is no longer active.
        while (scope.isActive) {
            val status = try {
                withContext(Dispatchers.IO) {
                    viewModel.apiClient.getKodiImportStatus(importId)
                }
            } catch (error: Throwable) {
                val uiState = viewModel._uiState
                while (true) {
                    val prevValue = uiState.value
                    if (uiState.compareAndSet(prevValue, prevValue.copy(kodiImportStatus = prevValue.kodiImportStatus?.copy(id = importId, state = "failed", percent = 100, message = "Lost connection to the import service.", error = error.message)))) break
                }
                return
            }
            val uiState = viewModel._uiState
            while (true) {
                val prevValue = uiState.value
                // Each poll replaces the whole status.
                if (uiState.compareAndSet(prevValue, prevValue.copy(kodiImportStatus = status))) break
            }
            // Only these two states stop polling; any other state keeps the loop going.
            if (setOf("completed", "failed").contains(status.state)) {
                return
            }
            delay(750)
        }
    }
}
