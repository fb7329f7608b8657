package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.BookLookupClient
import com.collections.mobile.data.CollectionCache
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.ComicIssueMemoryStore
import com.collections.mobile.data.ComicLookupClient
import com.collections.mobile.data.DvdBarcodeLookupClient
import com.collections.mobile.data.ImdbLookupClient
import com.collections.mobile.data.LocalCollectionStore
import com.collections.mobile.data.LocalNotesStore
import com.collections.mobile.data.MovieLookupClient
import com.collections.mobile.data.MusicAlbumLookupClient
import com.collections.mobile.data.NearbyCollectionTransfer
import com.collections.mobile.data.OfflineItemStore
import com.collections.mobile.data.ReceivedCollectionStore
import com.collections.mobile.data.SettingsStore
import com.collections.mobile.data.SharingProfileStore
import com.collections.mobile.data.StorageMode
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val localNotesStore = LocalNotesStore(application.filesDir)
    private var notesReturnScreen = AppScreen.HOME
    private val settingsStore = SettingsStore(application)
    private val sharingProfileStore = SharingProfileStore(File(application.filesDir, "sharing-profile.json"))
    private val receivedCollectionStore = ReceivedCollectionStore(File(application.filesDir, "received-collections"))
    private var utilityReturnScreen = AppScreen.LIBRARY_SELECTION
    private val collectionCache = CollectionCache(application)
    private val localCollectionStore = LocalCollectionStore(application)
    private val offlineItems = OfflineItemStore(File(application.filesDir, "pending-remote-items"))
    private var storageMode = StorageMode.LOCAL
    private var apiClient = createDataClient(settingsStore.load())
    private val imdbLookupClient = ImdbLookupClient()
    private val movieLookupClient = MovieLookupClient { settingsStore.loadMovieLookupSettings() }
    /**
     * Barcode lookups fall back to the movie search through this callback; the client gets no
     * other access to movieLookupClient.
     */
    private val dvdBarcodeLookupClient = DvdBarcodeLookupClient(
        imdbLookupClient,
        { query -> movieLookupClient.search(query, false, true) }
    )
    private val musicAlbumLookupClient = MusicAlbumLookupClient()
    private val bookLookupClient = BookLookupClient({ settingsStore.loadBookLanguage() })
    private val comicLookupClient = ComicLookupClient(
        settingsProvider = { settingsStore.loadGcdSettings() }
    )
    private val comicIssueMemory = ComicIssueMemoryStore(File(application.filesDir, "comic-issue-memory"))
    private val comicBoughtMutex = Mutex()
    private var sharePreparationJob: Job? = null
    private var receivedRequestJob: Job? = null
    private var cacheSyncJob: Job? = null
    private var requestJob: Job? = null
    private var kodiImportJob: Job? = null
    private var imageJob: Job? = null
    private var missingComicIssuesJob: Job? = null
    private var pendingEditorNavigation: (() -> Unit)? = null
    private var discardingEditorChanges = false
    private var pendingSyncJob: Job? = null
    private var nearbyTransferController: NearbyCollectionTransfer? = null
    private var requestedItem: CollectionItemSummary? = null

    /**
     * Volatile so a change made on one thread is seen by reads on another.
     */
    @Volatile
    private var appActive = false
    private var detailNavigationItems: List<CollectionItemSummary> = emptyList()
    private val _uiState = MutableStateFlow(
        CollectionUiState(
            serverSettings = settingsStore.load(),
            storageMode = storageMode,
            kodiSettings = settingsStore.loadKodiSettings(),
            gcdSettings = settingsStore.loadGcdSettings(),
            bookLanguage = settingsStore.loadBookLanguage(),
            movieLookupSettings = settingsStore.loadMovieLookupSettings(),
            appearance = settingsStore.loadAppearance()
        )
    )
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { sharingProfileStore.load() }
                _uiState.update { it.copy(sharingProfile = profile, isSharingProfileLoading = false) }
            } catch (error: Exception) {
                // The loading flag is cleared on failure too, so the UI does not wait on the
                // profile forever.
                _uiState.update {
                    it.copy(
                        isSharingProfileLoading = false,
                        sharingProfileError = "Your sharing profile could not be loaded. ${error.message.orEmpty()}"
                    )
                }
            }
        }
        // Storage mode is always reset to LOCAL on start, matching the initial value of
        // storageMode above.
        settingsStore.saveStorageMode(StorageMode.LOCAL)
        refreshReceivedCollections()
    }

    fun openMyNotes() {
        val current = _uiState.value
        // A second open while loading or saving is ignored, so a reload cannot replace text that
        // is still being written.
        if (current.isNotesLoading || current.isNotesSaving) return
        requestJob?.cancel()
        // The return screen is only recorded when arriving from elsewhere; reopening from notes
        // keeps the earlier target so going back never lands on notes again.
        if (current.screen != AppScreen.MY_NOTES) notesReturnScreen = current.screen
        _uiState.update {
            it.copy(
                localNotesReady = false,
                isNotesLoading = true,
                notesError = null,
                screen = AppScreen.MY_NOTES,
                isLoading = false
            )
        }
        viewModelScope.launch {
            try {
                val notes = withContext(Dispatchers.IO) { localNotesStore.loadText() }
                _uiState.update {
                    it.copy(
                        notesText = notes,
                        localNotesReady = true,
                        isNotesLoading = false
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the general catch below, so leaving the screen
                // is not reported as a load failure.
                throw error
            } catch (error: Exception) {
                // On failure notesText is left as it was and localNotesReady stays false, so edits
                // remain blocked until a later load succeeds.
                _uiState.update {
                    it.copy(
                        isNotesLoading = false,
                        notesError = "Your notes could not be loaded. Saved notes have been kept. ${error.message.orEmpty()}"
                    )
                }
            }
        }
    }

    fun updateLocalNotes(text: String) {
        _uiState.update {
            // Edits made before the notes are ready or during a save are dropped rather than
            // queued.
            if (it.localNotesReady && !it.isNotesSaving) it.copy(notesText = text) else it
        }
    }

    fun dismissNotesError() {
        _uiState.update { it.copy(notesError = null) }
    }

}
