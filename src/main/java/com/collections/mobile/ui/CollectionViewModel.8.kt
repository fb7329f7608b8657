package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionFieldDefinition
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.isPendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(CollectionUiState())
    private var requestedItem: CollectionItemSummary? = null

    private var requestJob: Job? = null
    private lateinit var apiClient: CollectionApiClient

    fun saveNewCollection(
        name: String,
        type: String,
        fields: List<CollectionFieldDefinition>
    ) {
        // A save already in flight blocks a second submission, so repeated taps cannot create
        // duplicate collections.
        if (_uiState.value.isSaving) return
        if (!apiClient.isConnected()) {
            showError(
                IllegalStateException("Connect to the collection service before creating a collection.")
            )
            return
        }

        // Only one request runs at a time, so any earlier one is cancelled before this one starts.
        requestJob?.cancel()
        _uiState.update { state ->
            state.copy(errorMessage = null, isSaving = true)
        }
        requestJob = viewModelScope.launch {
            runCatching {
                // The network call runs on the IO dispatcher, and the state updates resume on the
                // view model's scope.
                withContext(Dispatchers.IO) {
                    saveCollectionRemotely(name, type, fields)
                }
            }.onSuccess { collection ->
                val createdSummary = CollectionSummary(
                    id = collection.id,
                    name = collection.name,
                    type = collection.type,
                    itemCount = 0,
                    icon = collection.icon,
                    accentColor = collection.accentColor
                )
                // distinctBy keeps the first match, so an entry already listed under the same id
                // wins over the new summary. The merged list is then re-sorted for the menu.
                _uiState.update { state ->
                    val collections = (state.collections + createdSummary)
                        .distinctBy { it.id }
                        .sortedForCollectionMenu()
                    // The new collection becomes selected and opens on an empty item list,
                    // matching its itemCount of 0.
                    state.copy(
                        collections = collections,
                        selectedCollection = createdSummary,
                        collectionDetails = collection,
                        items = emptyList(),
                        categories = collection.categories,
                        selectedItem = null,
                        appScreen = AppScreen.ITEMS,
                        isSaving = false,
                        connectionStatus = currentConnectionStatus(),
                        errorMessage = null
                    )
                }
            }.onFailure(::showError)
        }
    }

    fun deleteSelectedCollection() {
        // A true result stops the delete here. This method passes itself as the argument.
        if (confirmEditorNavigation(::deleteSelectedCollection)) {
            return
        }

        val collection = _uiState.value.selectedCollection ?: return
        // Deleting a collection needs a live connection and no other save in progress.
        if (
            _uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED ||
            _uiState.value.isSaving
        ) {
            return
        }

        requestJob?.cancel()
        _uiState.update {
            it.copy(
                errorMessage = null,
                isSaving = true
            )
        }
        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    deleteCollectionRemotely(collection)
                }
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        selectedCollection = null,
                        collectionDetails = null,
                        categories = emptyList(),
                        items = emptyList(),
                        selectedItem = null,
                        syncIssues = emptyList(),
                        isDeleting = false,
                        appScreen = AppScreen.ITEMS,
                        isSaving = false,
                        errorMessage = null
                    )
                }
                // The list is reloaded after the selection is cleared, so nothing still points at
                // the deleted collection.
                refreshCollections()
            }.onFailure(::showError)
        }
    }

    fun deleteSelectedItem() {
        val collection = _uiState.value.selectedCollection ?: return
        val item = _uiState.value.selectedItem ?: return
        // Pending items may be deleted while offline. Any other item needs a connection.
        val canDeletePendingItem = isPendingItem(item.id)

        if (
            canDeletePendingItem.not() &&
            _uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED
        ) {
            return
        }
        // Deletes wait while pending items are syncing, so they do not overlap that sync.
        if (_uiState.value.isSaving || _uiState.value.isSyncingPendingItems) return

        requestJob?.cancel()
        _uiState.update {
            it.copy(
                errorMessage = null,
                isSaving = true
            )
        }
        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    deleteItemRemotely(collection, item)
                }
            }.onSuccess {
                startPendingSync()

                // Items are read from state when the delete finishes, not when it started. For
                // example, 5 items minus the deleted one gives itemCount 4.
                val nextItems = _uiState.value.items.filterNot { candidate ->
                    candidate.id == item.id
                }
                val nextCollection = collection.copy(itemCount = nextItems.size)
                // The deleted item must not be reselected later.
                requestedItem = null
                _uiState.update { state ->
                    state.copy(
                        collections = state.collections.map { candidate ->
                            if (candidate.id == collection.id) {
                                nextCollection
                            } else {
                                candidate
                            }
                        },
                        selectedCollection = nextCollection,
                        collectionDetails = state.collectionDetails?.copy(
                            itemCount = nextItems.size
                        ),
                        selectedItem = null,
                        items = nextItems,
                        syncIssues = emptyList(),
                        isDeleting = false,
                        appScreen = AppScreen.ITEMS,
                        isSaving = false,
                        errorMessage = null
                    )
                }
            }.onFailure(::showError)
        }
    }

}
