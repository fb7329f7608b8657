package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.comicSeriesKey
import com.collections.mobile.data.readComicIssueMemory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class CollectionViewModel(app: Application) : AndroidViewModel(app) {

    private val _uiState = MutableStateFlow(CollectionUiState())

    private var missingComicIssuesJob: Job? = null
    private var requestJob: Job? = null
    private var requestedItem: CollectionItemSummary? = null

    // Serialises bought-status changes so concurrent toggles don't race each other.
    private val comicBoughtMutex = Mutex()

    private var detailNavigationItems: List<CollectionItemSummary> = emptyList()

    fun toggleComicIssueBought(issue: MissingComicIssueListItem) {
        // Toggles for an issue from a library other than the one now shown are ignored.
        if (issue.libraryKey != currentComicLibraryKey()) return
        viewModelScope.launch {
            // Holding the lock across the read and the state update keeps each toggle's refresh
            // from interleaving with another.
            comicBoughtMutex.withLock {
                try {
                    val updatedMemory = withContext(Dispatchers.IO) {
                        readComicIssueMemory(getApplication<Application>(), issue)
                    }
                    _uiState.update { current ->
                        current.copy(
                            missingComicIssues = current.missingComicIssues.map { item ->
                                if (
                                    item.libraryKey == issue.libraryKey &&
                                    comicSeriesKey(item.seriesTitle) == comicSeriesKey(issue.seriesTitle)
                                ) {
                                    // Every issue of the same series is refreshed from the stored
                                    // memory, so the list mirrors what was saved rather than a
                                    // local flip.
                                    item.copy(bought = updatedMemory.boughtIssues.contains(item.issueNumber))
                                } else {
                                    item
                                }
                            },
                        )
                    }
                } catch (error: CancellationException) {
                    // Cancellation must propagate; otherwise the generic catch below would turn a
                    // cancelled scope into a "could not be saved" error.
                    throw error
                } catch (error: Exception) {
                    _uiState.update { current ->
                        current.copy(
                            comicIssueMemoryError = "Bought status could not be saved. ${error.message.orEmpty()}",
                        )
                    }
                }
            }
        }
    }

    fun dismissComicIssueMemoryError() {
        _uiState.update { it.copy(comicIssueMemoryError = null) }
    }

    fun dismissMissingComicIssues() {
        // The pending load is stopped before its state is cleared.
        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                comicIssuesError = null,
                isMissingComicIssuesLoading = false,
                missingComicIssues = emptyList(),
                showMissingComicIssuesModal = false,
            )
        }
    }

    private fun openAdjacentItem(direction: Int) {
        // requestedItem wins over selectedItem because, while stepping, selectedItem still shows
        // the previous item, so repeated presses advance from the pending one.
        val currentId = requestedItem?.id ?: _uiState.value.selectedItem?.id ?: return
        val id = adjacentItemId(
            itemIds = detailNavigationItems.map { it.id },
            currentId = currentId,
            direction = direction,
        ) ?: return
        val detailItem = detailNavigationItems.firstOrNull { it.id == id }
        if (detailItem != null) {
            loadItem(detailItem, keepCurrentItemWhileLoading = true)
        } else {
            // Falls back to the collection's item list when the id is missing from the navigation
            // list.
            _uiState.value.items.firstOrNull { it.id == id }?.let { item ->
                loadItem(item, keepCurrentItemWhileLoading = true)
            }
        }
    }

    private fun loadItem(
        item: CollectionItemSummary,
        keepCurrentItemWhileLoading: Boolean = false,
    ) {
        val collection = _uiState.value.selectedCollection ?: return
        // Cached details are reused only when they belong to the selected collection; otherwise
        // null is passed.
        val detailCollection = _uiState.value.collectionDetails
            ?.takeIf { it.id == collection.id }
        requestedItem = item
        // Cancels the earlier load so only the latest request keeps running.
        requestJob?.cancel()
        _uiState.update { current ->
            current.copy(
                error = null,
                selectedItem = if (keepCurrentItemWhileLoading) current.selectedItem else null,
                itemImages = emptyList(),
                isImageViewerOpen = false,
                detailNextItem = null,
                detailPreviousItem = null,
                isItemLoading = true,
                isEditingItem = false,
                isDeleteItemConfirmationVisible = false,
                isSavingItem = false,
                itemEditError = null,
                screen = AppScreen.DETAILS,
            )
        }
        requestJob = viewModelScope.launch {
            loadSelectedItem(collection, detailCollection, item)
        }
    }

}
