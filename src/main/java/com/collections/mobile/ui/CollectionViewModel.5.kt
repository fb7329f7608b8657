package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.StorageMode
import com.collections.mobile.data.comicIssueLibraryKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _uiState: MutableStateFlow<CollectionUiState> = MutableStateFlow(CollectionUiState())

    private var storageMode: StorageMode? = null
    private lateinit var apiClient: CollectionApiClient
    private var requestJob: Job? = null
    private var missingComicIssuesJob: Job? = null

    /**
     * Reading this before openItemFromList or updateDetailNavigationItems has assigned it throws,
     * since it is lateinit.
     */
    private lateinit var detailNavigationItems: List<CollectionItemSummary>

    fun refreshCollections() {
        startPendingSync()
        requestJob?.cancel()
        missingComicIssuesJob?.cancel()
        requestJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    pendingNotification = null,
                    specifications = emptyList(),
                    specificationsExpanded = false,
                    isLoading = true,
                    connectionStatus = ServiceConnectionStatus.CONNECTING,
                    error = null,
                )
            }
            // Only the fetch itself is guarded; failures there are reported through showError.
            runCatching {
                withContext(Dispatchers.IO) { fetchCollections() }
            }.onSuccess { allCollections ->
                val selectedCollection = allCollections.firstOrNull { it.id == _uiState.value.selectedCollection?.id }
                _uiState.update {
                    it.copy(
                        collections = allCollections.sortedForCollectionMenu(),
                        selectedCollection = selectedCollection,
                        database = null,
                        items = emptyList(),
                        filteredItems = emptyList(),
                        screen = when {
                            selectedCollection != null -> AppScreen.ITEMS
                            // Onboarding is shown only when the empty list came from a connected
                            // client. An empty list while offline falls back to HOME.
                            allCollections.isEmpty() && apiClient.isConnected() -> AppScreen.ONBOARDING
                            else -> AppScreen.HOME
                        },
                        // Stays loading while the items of the reselected collection are fetched.
                        isLoading = selectedCollection != null,
                        connectionStatus = currentConnectionStatus(),
                        showingMissingComicIssues = false,
                        missingComicIssuesLoading = false,
                        missingComicIssues = emptyList(),
                        missingComicIssuesLabel = null,
                        error = null,
                    )
                }
                if (selectedCollection != null) {
                    loadItems(selectedCollection)
                }
                // Cache sync runs only for remote storage with a live connection. A null
                // storageMode never syncs.
                if (storageMode == StorageMode.REMOTE && apiClient.isConnected()) {
                    startCacheSync(allCollections)
                }
            }.onFailure { error ->
                showError(error)
            }
        }
    }

    fun selectCollection(collection: CollectionSummary) {
        // A true result means the navigation was held back for the editor, and the lambda replays
        // this same call once the editor allows it.
        if (confirmEditorNavigation { selectCollection(collection) }) {
            return
        }
        val currentState = _uiState.value
        // Reselecting the collection already shown with loaded items is a no-op. An empty item
        // list still reloads, so a failed or empty load can be retried.
        if (
            collection.id == currentState.selectedCollection?.id &&
            currentState.screen == AppScreen.ITEMS &&
            currentState.items.isNotEmpty()
        ) {
            return
        }
        // Both jobs are cancelled first so a slower earlier load cannot overwrite the new
        // selection.
        requestJob?.cancel()
        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                collectionMenuExpanded = false,
                isLoading = true,
                screen = AppScreen.ITEMS,
                selectedCollection = collection,
                items = emptyList(),
                filteredItems = emptyList(),
                specifications = emptyList(),
                specificationsExpanded = false,
                pendingNotification = null,
                database = null,
                detail = null,
                isDetailLoading = false,
                isEditingDetail = false,
                shareRequest = null,
                showingMissingComicIssues = false,
                missingComicIssues = emptyList(),
                missingComicIssuesLabel = null,
                missingComicIssuesLoading = false,
                error = null,
            )
        }
        requestJob = viewModelScope.launch { loadItems(collection) }
    }

    fun openItem(item: CollectionItemSummary) {
        openItemFromList(item, _uiState.value.items)
    }

    fun openItemFromList(item: CollectionItemSummary, visibleItems: List<CollectionItemSummary>) {
        if (confirmEditorNavigation { openItemFromList(item, visibleItems) }) {
            return
        }
        // An empty visible list falls back to all loaded items, so previous and next still have
        // something to step through.
        detailNavigationItems = visibleItems.ifEmpty { _uiState.value.items }
        loadItem(item)
    }

    fun openPreviousItem() {
        openAdjacentItem(-1)
    }

    fun openNextItem() {
        openAdjacentItem(1)
    }

    fun updateDetailNavigationItems(visibleItems: List<CollectionItemSummary>) {
        detailNavigationItems = visibleItems
        _uiState.update { state ->
            state.copy(
                shareRequest = state.selectedCollection?.let { collection ->
                    CollectionShareRequest(
                        collection.id,
                        visibleItems.map { it.id }.toSet(),
                    )
                },
            )
        }
    }

    fun clearNewItemToShow(itemId: String) {
        _uiState.update {
            // Only the matching id is cleared, so a newer item set to be shown in the meantime is
            // kept.
            if (it.newItemToShowId == itemId) {
                it.copy(newItemToShowId = null)
            } else {
                it
            }
        }
    }

    fun toggleMissingComicIssues(
        visibleItems: List<CollectionItemSummary>,
        refresh: Boolean = false,
    ) {
        val currentState = _uiState.value
        // A second call hides the panel. With refresh set, the panel stays open and the issues are
        // recomputed instead.
        if (currentState.showingMissingComicIssues && !refresh) {
            dismissMissingComicIssues()
            return
        }
        val collection = currentState.selectedCollection ?: return
        if (!collection.type.equals("Comics", ignoreCase = true)) {
            return
        }
        val inventoryItems = selectedComicInventories(visibleItems, currentState.items)
        val libraryKey = comicIssueLibraryKey(
            currentState.storageMode,
            currentState.settings,
            collection.id,
        )
        if (inventoryItems.isEmpty()) {
            _uiState.update {
                it.copy(
                    showingMissingComicIssues = true,
                    missingComicIssuesLoading = false,
                    missingComicIssues = emptyList(),
                    missingComicIssuesLabel = "No numeric comic issues are present in the current selection.",
                )
            }
            return
        }

        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                showingMissingComicIssues = true,
                missingComicIssuesLoading = true,
                missingComicIssues = emptyList(),
                missingComicIssuesLabel = "Preparing missing issues…",
                missingComicIssuesError = null,
            )
        }
        // currentState is the snapshot taken before the loading flags were set above, so the
        // collector sees the selection and items as they were when the user asked.
        missingComicIssuesJob = viewModelScope.launch {
            collectMissingComicIssues(
                currentState,
                libraryKey,
                inventoryItems,
                refresh,
            )
        }
    }

    private fun currentComicLibraryKey(): String? {
        val state = _uiState.value
        // This is null when no collection is selected.
        val collectionId = state.selectedCollection?.id ?: return null
        return comicIssueLibraryKey(state.storageMode, state.settings, collectionId)
    }

}
