package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.StorageMode
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollectionViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var apiClient: CollectionApiClient

    private val _uiState = MutableStateFlow(CollectionUiState())
    private var requestedItem: CollectionItemSummary? = null
    private var detailNavigationItems: List<CollectionItemSummary> = emptyList()
    @Volatile private var appActive = false
    private var pendingSyncJob: Job? = null
    private var cacheSyncJob: Job? = null
    private lateinit var storageMode: StorageMode

    private fun startPendingSync() {
        if (!appActive || storageMode != StorageMode.REMOTE) return
        // At most one sync loop runs at a time.
        if (pendingSyncJob?.isActive == true) return
        // Captured once so a replaced client can be spotted by identity; results from an old
        // client are never written to the state.
        val syncApi = apiClient
        pendingSyncJob = viewModelScope.launch {
            try {
                // Keeps synchronizing while the app is active and the same remote client is in use.
                while (appActive && syncApi === apiClient && storageMode == StorageMode.REMOTE) {
                    val synchronizedItems = mutableListOf<Pair<String, CollectionItemDetails>>()
                    val syncErrors = mutableListOf<String>()
                    val pending = withContext(Dispatchers.IO) { pendingItemsFor(syncApi) }
                    // The client was replaced during the read, so this loop's results are dropped.
                    if (syncApi !== apiClient) break
                    _uiState.update { it.copy(pendingItemCount = pending.size) }
                    // Items that already carry an error are not retried, so the loop ends when
                    // none without an error remain.
                    if (pending.none { it.error == null }) break
                    // Postpone the upload while the user is adding, editing or saving an item.
                    if (_uiState.value.screen == AppScreen.ADD_ITEM || _uiState.value.isEditing || _uiState.value.isSaving) {
                        // Checks again every two seconds until the form is closed.
                        delay(2_000)
                        continue
                    }
                    _uiState.update { it.copy(isPendingSyncBlocking = true) }
                    val result = runCatching {
                        withContext(Dispatchers.IO) {
                            synchronizePendingItems(syncApi, synchronizedItems, syncErrors)
                        }
                    }
                    val remaining = withContext(Dispatchers.IO) { remainingItemsFor(syncApi) }
                    if (syncApi !== apiClient) break
                    synchronizedItems.forEach { (itemId, details) ->
                        val synchronized = itemSummary(details)
                        if (requestedItem?.id == itemId) {
                            requestedItem = synchronized
                        }
                        // Any kept navigation entry for the uploaded item is swapped for its
                        // synchronized summary.
                        detailNavigationItems = detailNavigationItems.map {
                            if (it.id == itemId) synchronized else it
                        }
                        // The synchronized item may have a new id (details.id), so distinctBy
                        // keeps only the first entry for each id, and references by the old id are
                        // moved to the new one.
                        _uiState.update { state ->
                            state.copy(
                                items = state.items
                                    .map { if (it.id == itemId) synchronized else it }
                                    .distinctBy { it.id },
                                newItemToShowId = if (state.newItemToShowId == itemId) details.id else state.newItemToShowId,
                                selectedItem = if (state.selectedItem?.id == itemId) details else state.selectedItem,
                            )
                        }
                    }
                    _uiState.update {
                        it.copy(
                            pendingItemCount = remaining.size,
                            connectionStatus = currentConnectionStatus(),
                            isPendingSyncBlocking = false,
                            pendingSyncError = syncErrors.firstOrNull() ?: it.pendingSyncError,
                        )
                    }
                    val failure = result.exceptionOrNull()
                    if (failure != null) {
                        // Rethrown so cancellation stops the job instead of being shown as a sync
                        // error.
                        if (failure is CancellationException) throw failure
                        // An IOException while disconnected is treated as temporary, and the loop
                        // tries again in 20 seconds; any other failure ends the loop with a
                        // message.
                        if (syncApi.isConnected || failure !is IOException) {
                            _uiState.update {
                                it.copy(pendingSyncError = failure.message ?: "Pending items could not be synchronized.")
                            }
                            return@launch
                        }
                    }
                    if (remaining.none { it.error == null }) break
                    delay(20_000)
                }
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: Exception) {
                if (syncApi === apiClient) {
                    _uiState.update { it.copy(pendingSyncError = caught.message) }
                }
            } finally {
                // Clears the blocking flag even after failure or cancellation, but only for the
                // current client.
                if (syncApi === apiClient) {
                    _uiState.update { it.copy(isPendingSyncBlocking = false) }
                }
            }
        }
    }

    fun dismissTrialRestriction() {
        _uiState.update { it.copy(trialRestrictionMessage = null) }
    }

    private fun showTrialRestriction(feature: String) {
        _uiState.update { it.copy(trialRestrictionMessage = "$feature is available in the full paid version.", statusMessage = null) }
    }

    private fun startCacheSync(list: List<CollectionSummary>) {
        // Only the most recent list is synced; an older run is cancelled first.
        cacheSyncJob?.cancel()
        cacheSyncJob = viewModelScope.launch {
            cacheSyncFor(list, apiClient)
        }
    }
}
