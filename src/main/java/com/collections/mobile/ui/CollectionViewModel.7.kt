package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.TrialLimitException
import com.collections.mobile.data.TrialLimits
import com.collections.mobile.data.isPendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private var imageJob: Job? = null
    private var requestJob: Job? = null
    private var apiClient: CollectionApiClient
    private val _uiState: MutableStateFlow<CollectionUiState>

    fun openEpisodes() {
        val collection = _uiState.value.selectedCollection ?: return
        val item = _uiState.value.selectedItem ?: return
        // Either the item's own type or the collection's type may mark it as a series.
        if (!isSeriesCollectionType(item.collectionType) && !isSeriesCollectionType(collection.type)) return
        // Cancels the previous request so its late result cannot replace this screen's state.
        requestJob?.cancel()
        // The spinner shows only when no episodes have been loaded yet; otherwise the existing
        // list stays visible.
        _uiState.update {
            it.copy(
                screen = AppScreen.EPISODES,
                isLoading = !it.episodesLoaded,
                itemEditorDraftStatusMessage = null
            )
        }
        requestJob = viewModelScope.launch {
            // Cached episodes are shown first, then replaced by the service's list.
            val cached = withContext(Dispatchers.IO) {
                loadCachedEpisodes(collection, item)
            }
            // A result is applied only while the episodes screen still shows the same item, so a
            // late load cannot overwrite another item's view.
            if (cached != null && _uiState.value.screen == AppScreen.EPISODES && _uiState.value.selectedItem?.id == item.id) {
                _uiState.update { state ->
                    state.copy(
                        episodes = cached,
                        episodesLoaded = true,
                        isLoading = false,
                        itemEditorDraftStatusMessage = null
                    )
                }
            }

            val result = runCatching {
                withContext(Dispatchers.IO) { loadEpisodes(collection, item) }
            }
            if (result.isSuccess) {
                val episodes = result.getOrThrow()
                if (_uiState.value.screen == AppScreen.EPISODES && _uiState.value.selectedItem?.id == item.id) {
                    _uiState.update {
                        it.copy(
                            episodes = episodes,
                            episodesLoaded = true,
                            isLoading = false,
                            connectionStatus = currentConnectionStatus(),
                            itemEditorDraftStatusMessage = null
                        )
                    }
                }
            }
            result.exceptionOrNull()?.let {
                // If cached episodes are already on screen, a failed refresh keeps them and only
                // clears loading; the error is shown only when nothing was cached.
                if (cached == null) showError(it) else _uiState.update {
                    state -> state.copy(isLoading = false, connectionStatus = currentConnectionStatus())
                }
            }
        }
    }

    fun startEdit() {
        // Editing needs both the shown status and the client to be connected.
        if (_uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected()) return
        // Items whose id is pending cannot be edited.
        if (_uiState.value.selectedItem?.id?.isPendingItem() == true) return
        if (_uiState.value.selectedItem == null || _uiState.value.collectionDetails == null) return
        _uiState.update {
            it.copy(
                isItemEditorLoading = false,
                isEditing = true,
                isSaving = false,
                itemEditorDraft = null,
                itemEditorDraftStatusMessage = null
            )
        }
    }

    fun cancelEdit() {
        // Stops any image work so it cannot update state after editing ends.
        imageJob?.cancel()
        _uiState.update {
            it.copy(
                isEditing = false,
                isSaving = false,
                isPosterUploading = false,
                isUploadingImage = false,
                itemEditorDraft = null,
                itemEditorDraftStatusMessage = null
            )
        }
    }

    fun startAddItem() {
        startAddItem(scanImmediately = false)
    }

    fun startScanItem() {
        startAddItem(scanImmediately = true)
    }

    fun barcodeScanOpened() {
        // Clears the one-shot flag set by startScanItem.
        _uiState.update { it.copy(scanImmediately = false) }
    }

    private fun startAddItem(scanImmediately: Boolean) {
        // A true result ends this call; the lambda repeats it with the same scanImmediately value.
        if (confirmEditorNavigation { startAddItem(scanImmediately) }) return
        if (_uiState.value.isSaving) return
        val collection = _uiState.value.selectedCollection ?: return
        try {
            // The trial limit is checked before any state changes, so a rejected add leaves the
            // current screen as it was.
            TrialLimits.checkNewItem(_uiState.value.collections.size, collection.itemCount)
        } catch (err: TrialLimitException) {
            showError(err)
            return
        }
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                isItemEditorLoading = false,
                screen = AppScreen.ADD_ITEM,
                itemDraft = null,
                pendingImageUri = null,
                isLoading = true,
                isEditing = false,
                isSaving = false,
                isPosterUploading = false,
                itemEditorDraft = null,
                itemEditorDraftStatusMessage = null,
                scanImmediately = scanImmediately
            )
        }
        requestJob = viewModelScope.launch {
            loadCollectionDetails(collection)
        }
    }

    fun startAddCollection() {
        if (confirmEditorNavigation { startAddCollection() }) return
        if (!apiClient.isConnected()) return
        try {
            TrialLimits.checkNewCollection(_uiState.value.collections.size)
        } catch (err: TrialLimitException) {
            showError(err)
            return
        }
        requestJob?.cancel()
        _uiState.update {
            // With no collections yet, the user is sent to onboarding instead of the add form.
            val targetScreen = if (it.collections.isEmpty()) {
                AppScreen.ONBOARDING
            } else {
                AppScreen.ADD_COLLECTION
            }
            it.copy(
                screen = targetScreen,
                itemDraft = null,
                pendingImageUri = null,
                episodes = emptyList(),
                episodesLoaded = false,
                isLoading = false,
                isPosterUploading = false,
                itemEditorDraftStatusMessage = null
            )
        }
    }
}
