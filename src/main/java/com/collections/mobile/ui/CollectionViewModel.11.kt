package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.isPendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(CollectionUiState())
    var apiClient = CollectionApiClient(baseUrl = _uiState.value.baseUrl)
    private var requestJob: Job? = null

    fun saveEditedItem(item: NewCollectionItem) {
        // Ignore repeat taps while a save is running, and require both the UI status and the
        // client to report a connection.
        if (_uiState.value.isSaving || _uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) return

        val selectedCollection = _uiState.value.selectedCollection ?: return
        val selectedItem = _uiState.value.selectedItem ?: return
        // Read the image and removal flag now so later edits to the form do not change what this
        // request sends.
        val preparedImage = _uiState.value.preparedImage
        val itemToSave = item.copy(
            removeImage = _uiState.value.removeExistingImage,
        )
        // Cancel any earlier request so its late result cannot overwrite the state this save sets.
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                isSaving = true,
                errorMessage = null,
            )
        }
        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    saveEditedItemOnIo(
                        selectedCollection = selectedCollection,
                        currentItem = selectedItem,
                        item = itemToSave,
                        preparedImage = preparedImage,
                    )
                }
            }.onSuccess { updatedItem ->
                val updatedSummary = updatedItem.itemSummary()
                // Only the list entry with the same id is replaced; if none matches, the list is
                // left as is.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isSaving = false,
                        updateCompleted = true,
                        selectedItem = null,
                        screen = AppScreen.ITEMS,
                        isEditing = false,
                        preparedImage = null,
                        removeExistingImage = false,
                        items = state.items.map { if (it.id == updatedItem.id) updatedSummary else it },
                        connectionStatus = currentConnectionStatus(),
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                showError(error)
            }
        }
    }

    fun toggleFavorite(item: CollectionItemSummary) {
        // Pending items have no server record yet, so the tap is silently ignored.
        if (isPendingItem(item.id)) {
            return
        }
        val selectedCollection = _uiState.value.selectedCollection
        if (_uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) {
            _uiState.update {
                it.copy(errorMessage = "Connect to the collection service to change favorites.")
            }
            return
        }
        // The connection check comes first so the user still sees why nothing happened.
        if (selectedCollection == null) {
            return
        }

        val nextFavoriteState = !item.isFavorite
        // Show the new favorite state right away; it is reverted if the request fails.
        _uiState.update { state ->
            state.copy(
                items = state.items.map { currentItem ->
                    if (currentItem.id == item.id) {
                        currentItem.copy(isFavorite = nextFavoriteState)
                    } else {
                        currentItem
                    }
                },
            )
        }
        // This job is not stored in requestJob, so a later save or load does not cancel a pending
        // favorite change.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    toggleFavoriteOnIo(
                        selectedCollection = selectedCollection,
                        item = item,
                        nextFavoriteState = nextFavoriteState,
                    )
                }
            }.onSuccess { updatedItem ->
                val updatedSummary = updatedItem.itemSummary()
                _uiState.update { state ->
                    state.copy(
                        items = state.items.map { if (it.id == updatedItem.id) updatedSummary else it },
                        selectedItem = state.selectedItem?.let {
                            // Refresh the open detail view only when it shows the toggled item.
                            if (it.id == updatedItem.id) updatedItem else it
                        },
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        items = state.items.map { currentItem ->
                            if (currentItem.id == item.id) {
                                // Roll back to the value captured at tap time, not a negation of
                                // the current list entry.
                                currentItem.copy(isFavorite = item.isFavorite)
                            } else {
                                currentItem
                            }
                        },
                    )
                }
                showError(error)
            }
        }
    }
}
