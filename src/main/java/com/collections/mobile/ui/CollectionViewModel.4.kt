package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.ReceivedCollectionStore
import com.collections.mobile.data.ReceivedCollectionSummary
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private var receivedRequestJob: Job? = null
    private lateinit var receivedCollectionStore: ReceivedCollectionStore
    private lateinit var _uiState: MutableStateFlow<CollectionUiState>

    fun openReceivedCollection(summary: ReceivedCollectionSummary) {
        // Cancel the previous load so a slower load for another collection cannot overwrite the
        // contents shown for this one.
        receivedRequestJob?.cancel()
        _uiState.update {
            it.copy(
                screen = AppScreen.RECEIVED_COLLECTION,
                receivedContents = null,
                receivedItem = null,
                receivedLoading = true,
                message = null
            )
        }
        receivedRequestJob = viewModelScope.launch {
            try {
                val contents = withContext(Dispatchers.IO) {
                    loadReceivedContents(summary)
                }
                _uiState.update { it.copy(receivedContents = contents, receivedLoading = false) }
            } catch (error: CancellationException) {
                // CancellationException is an Exception, so without this rethrow the generic catch
                // below would take it and let a superseded load clear the loading flag or post an
                // error.
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        receivedLoading = false,
                        message = error.message ?: "The received collection could not be opened."
                    )
                }
            }
        }
    }

    fun openReceivedItem(item: CollectionItemDetails) {
        _uiState.update { it.copy(screen = AppScreen.RECEIVED_DETAILS, receivedItem = item) }
    }

    fun deleteReceivedCollection() {
        val summary = _uiState.value.receivedContents?.summary ?: return
        // Ignores repeated taps while a delete is already running.
        if (_uiState.value.receivedDeleting) return
        // Stop any pending open so it cannot refill the contents of the collection being deleted.
        receivedRequestJob?.cancel()
        _uiState.update { it.copy(receivedDeleting = true, receivedDeleteError = null) }
        // This job is not kept in receivedRequestJob, so opening another collection does not
        // cancel a delete in progress.
        viewModelScope.launch {
            try {
                val collections = withContext(Dispatchers.IO) {
                    deleteReceivedCollectionItems(summary)
                }
                _uiState.update { state ->
                    // Leave the received screens only when they still show the deleted collection.
                    val userWasInvolved = state.receivedContents?.summary?.key == summary.key &&
                        state.screen in setOf(AppScreen.RECEIVED_COLLECTION, AppScreen.RECEIVED_DETAILS)
                    if (userWasInvolved) {
                        state.copy(
                            screen = AppScreen.OTHER_COLLECTIONS,
                            receivedCollections = collections,
                            receivedContents = null,
                            receivedItem = null,
                            receivedLoading = false,
                            receivedDeleting = false
                        )
                    } else {
                        state.copy(receivedCollections = collections, receivedDeleting = false)
                    }
                }
            } catch (error: CancellationException) {
                // Clear the flag even on cancellation so later deletes are not blocked.
                _uiState.update { it.copy(receivedDeleting = false) }
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        receivedDeleting = false,
                        receivedDeleteError = error.message ?: "The received collection could not be deleted."
                    )
                }
            }
        }
    }

    fun dismissReceivedDeleteError() {
        _uiState.update { it.copy(receivedDeleteError = null) }
    }

    suspend fun loadReceivedImage(transferId: String, url: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Any failure from the store gives null, so callers cannot tell a missing image from a
            // failed load.
            runCatching { receivedCollectionStore.getImage(transferId, url) }.getOrNull()
        }
}
