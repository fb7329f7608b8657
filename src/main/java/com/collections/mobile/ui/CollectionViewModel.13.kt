package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.ImageProcessor
import com.collections.mobile.data.NearbyCollectionTransfer
import com.collections.mobile.data.NearbyTransferPhase
import com.collections.mobile.data.ReceivedCollectionStore
import com.collections.mobile.data.SharingProfile
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CollectionRepository(application)
    val receivedCollectionStore = ReceivedCollectionStore(application)
    private val _uiState = MutableStateFlow(CollectionUiState())
    private var requestJob: Job? = null
    private var utilityReturnScreen: AppScreen? = null

    private var nearbyTransferController: NearbyCollectionTransfer? = null


    fun saveSharingProfileName(name: String) {
        updateSharingProfile { it.copy(name = name) }
    }

    fun selectSharingProfilePicture(uri: Uri) {
        // The picture is read inside the change lambda, so it runs on Dispatchers.IO, and any
        // failure ends up in profileErrorMessage.
        updateSharingProfile { profile ->
            val bytes = ImageProcessor.prepareProfilePicture(getApplication(), uri)
            profile.copy(
                pictureBase64 = Base64.getEncoder().encodeToString(bytes),
            )
        }
    }

    fun removeSharingProfilePicture() {
        updateSharingProfile { it.copy(pictureBase64 = null) }
    }

    fun dismissProfileError() {
        _uiState.update { it.copy(profileErrorMessage = null) }
    }

    private fun updateSharingProfile(change: (com.collections.mobile.data.SharingProfile) -> com.collections.mobile.data.SharingProfile) {
        // Calls made while a save is running are dropped, not queued.
        if (_uiState.value.profileBusy) return

        // The change is applied to this snapshot, taken before the busy flag is set.
        val currentProfile = _uiState.value.sharingProfile
        _uiState.update {
            it.copy(
                profileBusy = true,
                profileErrorMessage = null,
            )
        }

        viewModelScope.launch {
            try {
                val refreshed = withContext(Dispatchers.IO) {
                    repository.updateSharingProfile(change(currentProfile))
                }
                _uiState.update {
                    it.copy(
                        sharingProfile = refreshed,
                        profileBusy = false,
                    )
                }
            } catch (error: Exception) {
                // A null error message leaves only the fixed text, with a trailing space.
                _uiState.update {
                    it.copy(
                        profileBusy = false,
                        profileErrorMessage = "Your profile could not be saved. ${error.message.orEmpty()}",
                    )
                }
            }
        }
    }

    fun showTools() {
        // A true result ends this call here; showTools itself is passed as the action.
        if (confirmEditorNavigation(action = ::showTools)) return
        // This is recorded before the screen switches to TOOLS, so it still holds the screen being
        // left.
        utilityReturnScreen = _uiState.value.screen

        // Cancelling the previous request keeps a late result from landing on this screen.
        requestJob?.cancel()
        // Leaving the current screen clears its transient selection and dialog state.
        _uiState.update {
            it.copy(
                selectedCollectionId = null,
                selectedImageId = null,
                screen = AppScreen.TOOLS,
                selectionMode = false,
                showCreateCollectionDialog = false,
                showDeleteConfirmation = false,
                pendingDeletion = null,
                shareRequest = null,
                statisticsLoading = true,
                statisticsErrorMessage = null,
                statistics = null,
            )
        }

        requestJob = viewModelScope.launch {
            val loaded = runCatching {
                withContext(Dispatchers.IO) {
                    repository.loadLibraryStatistics()
                }
            }
            if (loaded.isSuccess) {
                val statistics = loaded.getOrNull()
                _uiState.update { current ->
                        current.copy(
                            serviceConnectionStatus = currentConnectionStatus(),
                            statisticsLoading = false,
                            statistics = statistics,
                            statisticsErrorMessage = null,
                        )
                    }
                }
                // runCatching also catches cancellation. A cancelled load returns without touching
                // state, so it cannot overwrite a newer screen's state.
                loaded.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) return@launch
                    // The fixed text is used only when the error carries no message.
                    _uiState.update { current ->
                        current.copy(
                            serviceConnectionStatus = currentConnectionStatus(),
                            statisticsLoading = false,
                            statisticsErrorMessage = error.message ?: "Statistics could not be loaded.",
                        )
                    }
                }
        }
    }

    private fun nearbyTransfer(): NearbyCollectionTransfer {
        // The controller is built on first use and cached. onChange compares against the phase
        // still held in state before storing the new transfer, so moving that update first would
        // make the check never true.
        return nearbyTransferController ?: NearbyCollectionTransfer(
            context = getApplication(),
            scope = viewModelScope,
            receivedCollectionStore = receivedCollectionStore,
            onChange = { transfer ->
                // Only reload once, when an incoming transfer first reaches success.
                val shouldRefreshCollections =
                    !transfer.isSender &&
                        transfer.phase == NearbyTransferPhase.SUCCESS &&
                        _uiState.value.nearbyTransfer.phase != NearbyTransferPhase.SUCCESS
                _uiState.update { it.copy(nearbyTransfer = transfer) }
                if (shouldRefreshCollections) refreshReceivedCollections()
            },
        ).also { nearbyTransferController = it }
    }

    fun shareCollection(collectionId: String, itemIds: Set<String>? = null) {
        val collection = _uiState.value.collections.firstOrNull { it.id == collectionId }
        // An id not in the loaded collections makes this a no-op. The collection's name becomes
        // the share name.
        val fileName = collection?.name ?: return
        prepareShare(
            requests = listOf(CollectionShareRequest(collectionId = collectionId, imageIds = itemIds)),
            name = fileName,
        )
    }

    fun shareEntireLibrary() {
        prepareShare(
            requests = null,
            name = "My collection",
        )
    }

}
