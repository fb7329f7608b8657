package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private var discardingEditorChanges = false
    private var imageJob: Job? = null
    private var missingComicIssuesJob: Job? = null
    private var pendingEditorNavigation: (() -> Unit)? = null
    private var receivedRequestJob: Job? = null
    private var requestJob: Job? = null
    private var notesReturnScreen: AppScreen = AppScreen.LIBRARY_SELECTION
    private val _uiState = MutableStateFlow(CollectionUiState())

    private fun saveLocalNotes(leaveScreen: Boolean) {
        val currentState = _uiState.value
        // A save or load already in flight blocks another save, so a second leave request is
        // dropped.
        if (currentState.isNotesLoading || currentState.isNotesSaving) return
        // With no notes loaded there is nothing to write, but leaving still returns to
        // notesReturnScreen.
        if (!currentState.localNotesReady) {
            if (leaveScreen) {
                _uiState.update { it.copy(notesError = null, screen = notesReturnScreen) }
            }
            return
        }
        _uiState.update { it.copy(isNotesSaving = true, notesError = null) }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Writes the state captured before launch; edits made while saving are not
                    // included.
                    rewriteLocalNotesToStorage(currentState)
                }
                _uiState.update {
                    it.copy(
                        isNotesSaving = false,
                        screen = if (leaveScreen) notesReturnScreen else it.screen,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled save isn't shown as a save error.
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isNotesSaving = false,
                        notesError = "Notes could not be saved. Your text is still here; leave again to retry. ${error.message ?: ""}",
                    )
                }
            }
        }
    }

    fun updateItemDraftDirty(dirty: Boolean) {
        _uiState.update { it.copy(itemDraftDirty = dirty) }
    }

    private fun confirmEditorNavigation(action: () -> Unit): Boolean {
        val currentState = _uiState.value
        // Set only while discardItemChanges replays the pending action, so the replay navigates
        // instead of prompting again.
        if (discardingEditorChanges) return false
        val editingDraft = currentState.screen == AppScreen.ADD_ITEM ||
            (currentState.screen == AppScreen.DETAILS && currentState.isEditing)
        // While a save is running on an editing screen this returns true without a dialog, so the
        // caller skips navigation; off the editing screens it returns false and navigation goes
        // ahead.
        if (!editingDraft || currentState.isSaving) return currentState.isSaving && editingDraft
        val hasUnsavedDraft = currentState.itemDraftDirty ||
            currentState.preparedImage != null ||
            currentState.removeExistingImage ||
            currentState.isImageProcessing
        if (!hasUnsavedDraft) return false
        pendingEditorNavigation = action
        _uiState.update { it.copy(showUnsavedChangesDialog = true) }
        return true
    }

    fun keepEditingItem() {
        pendingEditorNavigation = null
        _uiState.update { it.copy(showUnsavedChangesDialog = false) }
    }

    fun discardItemChanges() {
        // Without a queued navigation there is nothing to discard.
        val action = pendingEditorNavigation ?: return
        pendingEditorNavigation = null
        // Cancelled so a running image job can't put back the image cleared below.
        imageJob?.cancel()
        _uiState.update {
            it.copy(
                itemDraftDirty = false,
                showUnsavedChangesDialog = false,
                isImageProcessing = false,
                removeExistingImage = false,
                preparedImage = null,
            )
        }
        // The pending action usually calls back into the method that queued it; this flag lets
        // that call pass confirmEditorNavigation.
        discardingEditorChanges = true
        try {
            action()
            // Editing only stays on when the navigation ended on the details screen
            _uiState.update {
                if (it.screen != AppScreen.DETAILS) {
                    it.copy(isEditing = false)
                } else {
                    it
                }
            }
        } finally {
            discardingEditorChanges = false
        }
    }

    fun showLibrarySelection() {
        // Passes itself as the pending action, so a discarded draft reruns this same navigation.
        if (!confirmEditorNavigation { showLibrarySelection() }) {
            requestJob?.cancel()
            imageJob?.cancel()
            missingComicIssuesJob?.cancel()
            _uiState.update { state ->
                state.copy(
                    screen = AppScreen.LIBRARY_SELECTION,
                    isMissingComicIssuesLoading = false,
                    isImageProcessing = false,
                    isEditing = false,
                    removeExistingImage = false,
                    preparedImage = null,
                    missingComicIssues = null,
                )
            }
        }
    }

    fun showOtherCollections() {
        requestJob?.cancel()
        _uiState.update { state ->
            state.copy(
                screen = AppScreen.OTHER_COLLECTIONS,
                selectedReceivedCollection = null,
                receivedCollectionsError = null,
            )
        }
        refreshReceivedCollections()
    }

    fun refreshReceivedCollections() {
        // Cancel the earlier load so its late result can't overwrite this one.
        receivedRequestJob?.cancel()
        _uiState.update { state ->
            state.copy(
                isReceivedLoading = true,
                receivedCollectionsError = null,
            )
        }
        receivedRequestJob = viewModelScope.launch {
            try {
                val collections = withContext(Dispatchers.IO) {
                    loadReceivedCollections()
                }
                _uiState.update { state ->
                    state.copy(
                        receivedCollections = collections,
                        isReceivedLoading = false,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update { state ->
                    state.copy(
                        isReceivedLoading = false,
                        receivedCollectionsError = error.message ?: "Received collections could not be loaded.",
                    )
                }
            }
        }
    }

}
