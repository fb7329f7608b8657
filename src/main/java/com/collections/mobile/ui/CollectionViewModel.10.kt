package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.ComicLookupClient
import com.collections.mobile.data.ComicMetadata
import com.collections.mobile.data.ComicSearchResult
import com.collections.mobile.data.ImdbLookupClient
import com.collections.mobile.data.MusicAlbumLookupClient
import com.collections.mobile.data.NewCollectionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {

    private val imdbLookupClient = ImdbLookupClient(application)
    private val musicAlbumLookupClient = MusicAlbumLookupClient(application)
    private val comicLookupClient = ComicLookupClient()
    private var imageJob: Job? = null

    private var requestJob: Job? = null
    private val _uiState = MutableStateFlow(CollectionUiState())

    suspend fun searchComics(
        seriesTitle: String?,
        issueNumber: String?,
    ): List<ComicSearchResult> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher so the network lookup stays off the main thread.
        comicLookupClient.search(seriesTitle, issueNumber)
    }

    suspend fun loadComicMetadata(result: ComicSearchResult?): ComicMetadata {
        return withContext(Dispatchers.IO) {
            comicLookupClient.getMetadata(result)
        }
    }

    suspend fun loadRemoteImage(url: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            // Any download failure yields null instead of an exception, so callers only check for
            // a missing image.
            runCatching { imdbLookupClient.downloadImage(url) }.getOrNull()
        }
    }

    suspend fun loadComicRemoteImage(url: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            runCatching { comicLookupClient.downloadImage(url) }.getOrNull()
        }
    }

    suspend fun loadAlbumCoverImage(url: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            runCatching { musicAlbumLookupClient.downloadImage(url) }.getOrNull()
        }
    }

    fun removeImage() {
        // Cancelling first keeps a still-running preparation from setting an image after it was
        // removed.
        imageJob?.cancel()
        _uiState.update { state ->
            state.copy(
                isPreparingImage = false,
                // An item being edited that already has an image is marked for image removal.
                removeCurrentImage = state.isEditing && state.selectedItem?.imageUrl != null,
                preparedImage = null,
            )
        }
    }

    fun saveNewItem(item: NewCollectionItem) {
        // Ignores repeat taps while a save is in flight, so one item is never submitted twice.
        if (_uiState.value.isSaving) return
        // Without a selected collection there is nowhere to save, so the call does nothing.
        val targetCollection = _uiState.value.selectedCollection ?: return
        // The image is read now, before launching, so the save uses what was prepared at tap time.
        val preparedImage = _uiState.value.preparedImage
        requestJob?.cancel()
        _uiState.update {
            it.copy(isSaving = true)
        }

        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    saveItemRemotely(targetCollection, item, preparedImage)
                }
            }.onSuccess { savedItem ->
                val newItemSummary = itemSummary(savedItem)
                // The count comes from the list size: with three items shown, the saved one makes
                // the collection's itemCount four.
                val newItems = _uiState.value.items + newItemSummary
                val updatedCollection =
                    targetCollection.copy(itemCount = newItems.size)
                _uiState.update { state ->
                    state.copy(
                        loading = false,
                        isSigningIn = false,
                        isSignedIn = true,
                        isSaving = false,
                        isEditing = false,
                        screen = AppScreen.ITEMS,
                        collections = state.collections.map {
                            // Only the collection with the matching id is replaced; the others
                            // keep their order and values.
                            if (it.id == updatedCollection.id) updatedCollection else it
                        },
                        selectedCollection = updatedCollection,
                        items = newItems,
                        selectedItemId = savedItem.id,
                        selectedItem = null,
                        preparedImage = null,
                        serviceConnectionStatus = currentConnectionStatus(),
                    )
                }
                startPendingSync()
            }.onFailure(::showError)
        }
    }

}
