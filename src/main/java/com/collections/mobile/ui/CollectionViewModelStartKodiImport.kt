/*
 * Starts a Kodi import on the IO dispatcher, then polls its status and writes each result into the
 * view model's kodiImportStatus UI state. If starting or polling throws, the status is marked
 * failed at 100 percent with the error message, and the method returns. Polling ends on a
 * completed or failed state or when the scope stops being active.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.KodiDatabaseSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class CollectionViewModelStartKodiImport(
    private val viewModel: CollectionViewModel,
    private val normalizedDatabase: KodiDatabaseSettings,
) {
    suspend fun run(scope: CoroutineScope) {
        val importId = try {
            withContext(Dispatchers.IO) {
                viewModel.apiClient.startKodiImport(normalizedDatabase)
            }
        } catch (error: Throwable) {
            // A null kodiImportStatus stays null.
            viewModel._uiState.update {
                it.copy(kodiImportStatus = it.kodiImportStatus?.copy(state = "failed", percent = 100, message = "Not connected to the Collection Data Service. The Kodi import could not start.", error = error.message))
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
                viewModel._uiState.update {
                    it.copy(kodiImportStatus = it.kodiImportStatus?.copy(id = importId, state = "failed", percent = 100, message = "Lost connection to the import service.", error = error.message))
                }
                return
            }
            viewModel._uiState.update { it.copy(kodiImportStatus = status) }
            // Any other state, such as a running one, falls through to the pause and another poll.
            if (setOf("completed", "failed").contains(status.state)) {
                return
            }
            // Delay is cancellable, so cancelling the scope ends this wait at once instead of
            // waiting for the isActive check.
            delay(750)
        }
    }
}
