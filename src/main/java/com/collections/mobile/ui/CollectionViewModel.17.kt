package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionCache
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.LocalCollectionStore
import com.collections.mobile.data.OfflineItemStore
import com.collections.mobile.data.ServerSettings
import com.collections.mobile.data.TrialLimitException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 16 of the CollectionViewModel class. This part covers loading
// collection items and details, reporting errors, connection status, and pending sync.
// Members used from other parts of the class:
//   private fun saveLocalNotes(leaveScreen: Boolean)
//   private fun startPendingSync()
class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var collectionCache: CollectionCache
    private lateinit var localCollectionStore: LocalCollectionStore
    private lateinit var offlineItems: OfflineItemStore
    private lateinit var apiClient: CollectionApiClient
    private val _uiState = MutableStateFlow(CollectionUiState())
    @Volatile private var appActive: Boolean = false

    /**
     * Shows cached details first, then replaces them with network data. Both results are dropped
     * if another collection has been selected meanwhile.
     */
    private suspend fun loadItems(collection: CollectionSummary) {
        val cachedCollection = withContext(Dispatchers.IO) {
            // A cache read failure counts as no cache, so the network load still runs.
            runCatching { apiClient.getCachedCollection(collection.id) }.getOrNull()
        }
        if (cachedCollection != null &&
            _uiState.value.selectedCollection?.id == collection.id
        ) {
            _uiState.update {
                it.copy(
                    selectedCollectionDetails = cachedCollection,
                    selectedCollectionCategories = cachedCollection.categories.ifEmpty {
                        it.selectedCollectionCategories
                    }
                )
            }
        }
        runCatching {
            // Items and details load in sequence. If either call throws, neither is applied and
            // the error is shown instead.
            withContext(Dispatchers.IO) {
                val items = apiClient.getItems(collection.id)
                val details = apiClient.getCollection(collection.id)
                items to details
            }
        }.onSuccess { (items, details) ->
            if (_uiState.value.selectedCollection?.id == collection.id) {
                _uiState.update {
                    it.copy(
                        items = items,
                        isLoading = false,
                        errorMessage = null,
                        selectedCollectionDetails = details,
                        selectedCollectionCategories = details.categories,
                        selectedCollection = collection.copy(itemCount = items.size),
                        serviceConnectionStatus = currentConnectionStatus()
                    )
                }
            }
        }.onFailure(::showError)
    }

    private suspend fun loadCollectionDetails(collection: CollectionSummary) {
        runCatching {
            withContext(Dispatchers.IO) { apiClient.getCollection(collection.id) }
        }.onSuccess { details ->
            if (_uiState.value.selectedCollection?.id == collection.id &&
                _uiState.value.screen == AppScreen.ADD_ITEM
            ) {
                _uiState.update {
                    it.copy(
                        selectedCollectionDetails = details,
                        isLoading = false,
                        errorMessage = null,
                        serviceConnectionStatus = currentConnectionStatus()
                    )
                }
            }
        }.onFailure(::showError)
    }

    fun showError(error: Throwable) {
        // Cancellation comes from a cancelled coroutine, such as one stopped when its scope ends,
        // so it is not reported to the user.
        if (error is CancellationException) return
        _uiState.update { state ->
            if (error is TrialLimitException) {
                state.copy(
                    isLoading = false,
                    isSaving = false,
                    isSyncing = false,
                    infoMessage = error.message
                )
            } else {
                state.copy(
                    isLoading = false,
                    isSaving = false,
                    isSyncing = false,
                    serviceConnectionStatus = currentConnectionStatus(),
                    statusMessage = null,
                    errorMessage = error.message ?: "The service could not be reached."
                )
            }
        }
    }

    fun currentConnectionStatus(): ServiceConnectionStatus {
        return if (apiClient.isConnected()) {
            ServiceConnectionStatus.CONNECTED
        } else {
            ServiceConnectionStatus.OFFLINE
        }
    }

    private fun createDataClient(settings: ServerSettings): CollectionApiClient {
        return CollectionApiClient(
            settings = settings,
            cache = collectionCache,
            localStore = localCollectionStore,
            offlineStore = offlineItems
        )
    }

    fun setAppActive(active: Boolean) {
        appActive = active
        // Notes are saved without leaving the screen when the app goes inactive.
        if (!active && _uiState.value.screen == AppScreen.MY_NOTES) {
            saveLocalNotes(leaveScreen = false)
        }
        if (active) {
            startPendingSync()
        }
    }

    fun dismissPendingSyncError() {
        _uiState.update {
            it.copy(
                pendingSyncError = null
            )
        }
    }

    fun retryPendingSync() {
        viewModelScope.launch {
            // Captures the client so a replacement during the sync can be detected afterwards.
            val client = apiClient
            try {
                withContext(Dispatchers.IO) {
                    runPendingSync(client)
                }
            } catch (error: CancellationException) {
                // Rethrown so the launched coroutine still cancels normally.
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        pendingSyncError = error.message
                    )
                }
                // The error stays in the state until it is dismissed or a retry succeeds.
                return@launch
            }
            // Only continue if the client was not replaced while the sync was running.
            val currentClient = apiClient
            if (currentClient === client) {
                dismissPendingSyncError()
                startPendingSync()
            }
        }
    }

}
