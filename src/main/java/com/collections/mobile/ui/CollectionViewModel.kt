/*
 * Drives the collection app's screens from one MutableStateFlow of CollectionUiState. Each public
 * action checks guards on the current state, writes an immediate state change, then launches a
 * coroutine that does the store or network work on Dispatchers.IO and writes the outcome back.
 * Long-running work is held in Job fields such as requestJob, imageJob and receivedRequestJob, and
 * a new action cancels the job in its slot first, so only the latest request can land. Leaving an
 * item editor goes through confirmEditorNavigation, which can hold the requested action behind a
 * discard dialog. The top-level functions build list summaries and step through rows, and helpers
 * such as fetchCollections or buildShareHeader receive the view model itself to reach its stores
 * and state.
 */
package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.AlbumMetadata
import com.collections.mobile.data.AlbumSearchResult
import com.collections.mobile.data.AppearanceSettings
import com.collections.mobile.data.BookLookupClient
import com.collections.mobile.data.BookMetadata
import com.collections.mobile.data.BookSearchResult
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionCache
import com.collections.mobile.data.CollectionFieldDefinition
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.CollectionTransferHeader
import com.collections.mobile.data.ComicIssueMemoryStore
import com.collections.mobile.data.ComicLookupClient
import com.collections.mobile.data.ComicLookupProvider
import com.collections.mobile.data.ComicMetadata
import com.collections.mobile.data.ComicSearchResult
import com.collections.mobile.data.DvdBarcodeLookupClient
import com.collections.mobile.data.DvdBarcodeSearchResult
import com.collections.mobile.data.ImageProcessor
import com.collections.mobile.data.ImdbLookupClient
import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.data.ImdbTitleMetadata
import com.collections.mobile.data.KodiDatabaseSettings
import com.collections.mobile.data.KodiRemotePlayer
import com.collections.mobile.data.LocalCollectionStore
import com.collections.mobile.data.LocalNotesStore
import com.collections.mobile.data.MovieLookupClient
import com.collections.mobile.data.MovieLookupSettings
import com.collections.mobile.data.MusicAlbumLookupClient
import com.collections.mobile.data.NearbyCollectionTransfer
import com.collections.mobile.data.NearbyPhone
import com.collections.mobile.data.NearbyTransferPhase
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.OfflineItemStore
import com.collections.mobile.data.PreparedImage
import com.collections.mobile.data.ReceivedCollectionStore
import com.collections.mobile.data.ReceivedCollectionSummary
import com.collections.mobile.data.SeriesEpisode
import com.collections.mobile.data.ServerSettings
import com.collections.mobile.data.SettingsStore
import com.collections.mobile.data.SharingProfile
import com.collections.mobile.data.SharingProfileStore
import com.collections.mobile.data.StorageMode
import com.collections.mobile.data.TrialLimitException
import com.collections.mobile.data.TrialLimits
import com.collections.mobile.data.comicIssueLibraryKey
import com.collections.mobile.data.comicSeriesKey
import com.collections.mobile.data.isPendingItem
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fixed reply of saveSettings, which returns it without looking at the host or port it is given.
 */
private const val CollectionServiceUnavailableMessage =
    "Collection Data Service is available in the full paid version."

/**
 * Returns the item adjacent to [currentItemId] within the ordered row ids.
 * Negative direction yields the previous item; positive yields the next one. Returns null
 * when there is no neighbour in that direction or the item is not part of the row.
 */
fun adjacentItemId(itemIds: List<String>, currentItemId: String, direction: Int): String? {
    // Checked first because a sign of zero would hand back the current item itself.
    if (direction == 0) return null
    val index = itemIds.indexOf(currentItemId)
    if (index < 0) return null
    // Only the sign of direction counts: with ids [a, b, c], current b and direction -5, the index
    // is 1 + (-1) = 0, giving a; from c with +1, getOrNull(3) gives null.
    return itemIds.getOrNull(index + direction.sign)
}

/**
 * Used by openEpisodes to decide whether episodes apply. The value is trimmed and lowercased
 * first, so " TV Shows " matches the exact list, and any value that contains "series" anywhere,
 * such as "miniseries", matches as well.
 */
internal fun isSeriesCollectionType(value: String): Boolean {
    val normalized = value.trim().lowercase(Locale.ROOT)
    return normalized == "series" ||
        normalized == "tv" ||
        normalized == "tv show" ||
        normalized == "tv shows" ||
        normalized.contains("series")
}

/**
 * Builds the list title: only Comics items get the "Issue number" custom value appended, and a "#"
 * before it is replaced with a space. With title "Hero #12" and issue "12", dropLast(3) leaves
 * "Hero", giving "Hero 12"; "Hero 12" stays as it is; "Hero" becomes "Hero 12". The type and the
 * custom field name are compared without regard to case.
 */
private fun summaryTitle(item: CollectionItemDetails): String {
    if (!item.collectionType.equals(other = "Comics", ignoreCase = true)) return item.title
    val issueNumber = item.editValues.customValues.entries
        .firstOrNull { (name) -> name.equals(other = "Issue number", ignoreCase = true) }
        ?.value
        .orEmpty()
        .trim()
    // Without this return an empty issue number would reach the else branch below and add a
    // trailing space to the title.
    if (issueNumber.isBlank()) return item.title

    val baseTitle = item.title.trimEnd()
    return when {
        baseTitle.endsWith("#$issueNumber", ignoreCase = true) ->
            "${baseTitle.dropLast(issueNumber.length + 1).trimEnd()} $issueNumber"
        baseTitle.endsWith(" $issueNumber", ignoreCase = true) -> baseTitle
        else -> "$baseTitle $issueNumber"
    }
}

/**
 * Converts full details into the row shown in lists; saves, favourite changes, placeholders and
 * the pending sync all pass results through it, so list rows keep one shape. A year of 0 or below
 * becomes null, comicSeriesTitle carries the raw title only for Comics while title gets the issue
 * form from summaryTitle, and the issue number and GCD issue ID come from custom values matched
 * without case, as an empty string when absent. Unlike in summaryTitle, the issue number here is
 * not trimmed.
 */
internal fun itemSummary(item: CollectionItemDetails): CollectionItemSummary = CollectionItemSummary(
    id = item.id,
    title = summaryTitle(item),
    subtitle = item.subtitle,
    year = item.editValues.year?.takeIf { year -> year > 0 },
    addedDate = item.editValues.addedDate,
    rating = item.editValues.rating,
    isFavorite = item.isFavorite,
    isWatched = item.isWatched,
    itemCategory = item.editValues.itemCategory,
    imageUrl = item.imageUrl,
    comicSeriesTitle = if (item.collectionType.equals(other = "Comics", ignoreCase = true)) item.title else "",
    issueNumber = item.editValues.customValues.entries
        .firstOrNull { (name) -> name.equals(other = "Issue number", ignoreCase = true) }
        ?.value.orEmpty(),
    gcdIssueId = item.editValues.customValues.entries
        .firstOrNull { (name) -> name.equals(other = "GCD issue ID", ignoreCase = true) }
        ?.value.orEmpty(),
)

/**
 * Private helper that maps any Int to -1, 0 or 1, so adjacentItemId accepts a direction of any
 * size; Int.MIN_VALUE maps to -1 without overflow.
 */
private val Int.sign: Int
    get() = when {
        this < 0 -> -1
        this > 0 -> 1
        else -> 0
    }

/**
 * Fields are initialised in declaration order, so settingsStore exists before apiClient and
 * _uiState read from it; each of those calls settingsStore.load() itself, so the client and the
 * initial settings state come from two separate loads. Members marked internal are reached by
 * helpers and the task classes of this module.
 */
class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    internal val localNotesStore = LocalNotesStore(application.filesDir)
    /**
     * Screen that leaving My Notes returns to; openMyNotes updates it only when entered from
     * another screen, so reopening notes while already on them keeps the original target.
     */
    private var notesReturnScreen = AppScreen.HOME
    private val settingsStore = SettingsStore(application)
    internal val sharingProfileStore = SharingProfileStore(File(application.filesDir, "sharing-profile.json"))
    internal val receivedCollectionStore = ReceivedCollectionStore(File(application.filesDir, "received-collections"))
    /**
     * Screen that showSettings or showTools was opened from; navigateBack goes straight back to it
     * only for the library, other-collections and received screens.
     */
    private var utilityReturnScreen = AppScreen.LIBRARY_SELECTION
    private val collectionCache = CollectionCache(application)
    internal val localCollectionStore = LocalCollectionStore(application)
    private val offlineItems = OfflineItemStore(File(application.filesDir, "pending-remote-items"))
    /**
     * Starts as LOCAL, matching the value init writes to settingsStore; only applyStorageMode
     * changes it, and startPendingSync, refreshCollections and the backup functions branch on it.
     */
    private var storageMode = StorageMode.LOCAL
    /**
     * Rebuilt by applyStorageMode through createDataClient. Coroutines that must not act for a
     * replaced client capture it first and later compare it by identity with this field, as
     * retryPendingSync and startPendingSync do.
     */
    internal var apiClient = createDataClient(settingsStore.load())
        private set
    private val imdbLookupClient = ImdbLookupClient()
    /**
     * Given a lambda that reloads the movie settings from settingsStore each time it is invoked,
     * rather than a value loaded once.
     */
    private val movieLookupClient = MovieLookupClient { settingsStore.loadMovieLookupSettings() }
    /**
     * DVD barcode searches get the IMDb client plus a search function that calls movieLookupClient
     * with isSeries false and moviesOnly true.
     */
    private val dvdBarcodeLookupClient = DvdBarcodeLookupClient(
        imdbLookupClient,
        { query -> movieLookupClient.search(query, false, true) }
    )
    private val musicAlbumLookupClient = MusicAlbumLookupClient()
    /**
     * Like the movie client, the book and comic clients get lambdas that read settingsStore on
     * each call: the book language code here and the GCD settings below.
     */
    private val bookLookupClient = BookLookupClient({ settingsStore.loadBookLanguage() })
    internal val comicLookupClient = ComicLookupClient(
        credentialsProvider = { settingsStore.loadGcdSettings() }
    )
    internal val comicIssueMemory = ComicIssueMemoryStore(File(application.filesDir, "comic-issue-memory"))
    /**
     * Held by toggleComicIssueBought while it writes bought flags and by
     * LoadMissingComicIssuesTask while it builds rows, so a row list is never built in the middle
     * of a bought-status write.
     */
    internal val comicBoughtMutex = Mutex()
    /**
     * One Job slot per kind of work; starting new work in a slot cancels what it held before.
     */
    private var sharePreparationJob: Job? = null
    private var receivedRequestJob: Job? = null
    private var cacheSyncJob: Job? = null
    /**
     * Shared by item, collection, episode, statistics and save requests; cancelling it keeps the
     * result meant for a previous screen from overwriting the state of the new one.
     */
    private var requestJob: Job? = null
    private var kodiImportJob: Job? = null
    private var imageJob: Job? = null
    private var missingComicIssuesJob: Job? = null
    /**
     * Navigation held back while the discard dialog is open; discardItemChanges runs it and
     * keepEditingItem drops it.
     */
    private var pendingEditorNavigation: (() -> Unit)? = null
    /**
     * True only while discardItemChanges runs the held action, so that action, which calls
     * confirmEditorNavigation again, proceeds instead of reopening the dialog.
     */
    private var discardingEditorChanges = false
    private var pendingSyncJob: Job? = null
    private var nearbyTransferController: NearbyCollectionTransfer? = null
    /**
     * Summary whose details were most recently requested. openAdjacentItem steps from it before
     * selectedItem, retry reloads it on the details screen, deleting or deselecting clears it, and
     * the pending sync swaps it for the synchronized summary.
     */
    internal var requestedItem: CollectionItemSummary? = null

    @Volatile
    internal var appActive = false
    /**
     * Row order that previous and next step through; set when an item is opened from a list or the
     * visible rows change, and rewritten by the pending sync when a pending id is replaced.
     */
    private var detailNavigationItems: List<CollectionItemSummary> = emptyList()
    /**
     * The single source of UI state, internal so LoadMissingComicIssuesTask can write to it. Every
     * write goes through update, which reapplies its lambda to the newest value, so coroutines
     * finishing at the same time do not lose each other's changes.
     */
    internal val _uiState = MutableStateFlow(
        CollectionUiState(
            settings = settingsStore.load(),
            storageMode = storageMode,
            kodiSettings = settingsStore.loadKodiSettings(),
            gcdSettings = settingsStore.loadGcdSettings(),
            bookLanguageCode = settingsStore.loadBookLanguage(),
            movieLookupSettings = settingsStore.loadMovieLookupSettings(),
            appearance = settingsStore.loadAppearance()
        )
    )
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    /**
     * Starts the profile load, fixes the stored storage mode to LOCAL and loads the received
     * collections. The profile load clears profileBusy on both outcomes, since
     * updateSharingProfile, prepareShare and startReceivingCollection refuse to act while it is
     * set.
     */
    init {
        viewModelScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { loadSharingProfile() }
                _uiState.update { it.copy(sharingProfile = profile, profileBusy = false) }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        profileBusy = false,
                        profileError = "Your sharing profile could not be loaded. ${error.message.orEmpty()}"
                    )
                }
            }
        }
        // Keeps the stored mode equal to the LOCAL value storageMode starts with.
        settingsStore.saveStorageMode(StorageMode.LOCAL)
        refreshReceivedCollections()
    }

    /**
     * Opens My Notes and loads their text off the main thread; nothing happens while a load or
     * save is running. localNotesReady is set false before loading, so updateLocalNotes and
     * saveLocalNotes ignore the text until the load has replaced it. The load is not kept in a Job
     * field, so other actions do not cancel it.
     */
    fun openMyNotes() {
        val current = _uiState.value
        if (current.isNotesLoading || current.isNotesSaving) return
        // Stops any screen load still running so its result cannot change the state once notes are
        // open.
        requestJob?.cancel()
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
                val notes = withContext(Dispatchers.IO) { loadMyNotes() }
                _uiState.update {
                    it.copy(
                        localNotes = notes,
                        localNotesReady = true,
                        isNotesLoading = false
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown before the general catch so a cancelled load reports no error.
                throw error
            } catch (error: Exception) {
                // On failure localNotes is left as it was and localNotesReady stays false, so edits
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

    /**
     * Typing is dropped unless notes were loaded and no save is running; an edit made during a
     * save would not be in the snapshot being written.
     */
    fun updateLocalNotes(text: String) {
        _uiState.update {
            if (it.localNotesReady && !it.isNotesSaving) it.copy(localNotes = text) else it
        }
    }

    fun dismissNotesError() {
        _uiState.update { it.copy(notesError = null) }
    }

    /**
     * Writes the notes and, with leaveScreen, returns to notesReturnScreen once the write
     * succeeds. Notes that were never loaded are not written, so a failed load cannot replace
     * saved notes with the text left in state; leaving then only navigates. A failed save keeps
     * the screen and the text, so the next back press retries.
     */
    private fun saveLocalNotes(leaveScreen: Boolean) {
        val currentState = _uiState.value
        if (currentState.isNotesLoading || currentState.isNotesSaving) return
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
                    // Writes the snapshot taken before isNotesSaving was set; updateLocalNotes
                    // rejects edits meanwhile, so this is the final text.
                    writeLocalNotes(currentState)
                }
                _uiState.update {
                    it.copy(
                        isNotesSaving = false,
                        screen = if (leaveScreen) notesReturnScreen else it.screen,
                    )
                }
            } catch (error: CancellationException) {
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

    /**
     * Set by the editor UI; confirmEditorNavigation reads it to decide whether leaving needs
     * confirmation.
     */
    fun updateItemDraftDirty(dirty: Boolean) {
        _uiState.update { it.copy(itemDraftDirty = dirty) }
    }

    /**
     * Returns true when the caller must stop. While discardItemChanges runs the held action it
     * gives false; off the add screen and not editing details, false; editing while a save runs,
     * true, blocking navigation with no dialog; editing with nothing unsaved, false; otherwise the
     * action is stored, the discard dialog shown and true returned. A chosen image, or one still
     * being processed, counts as unsaved just like edited fields.
     */
    private fun confirmEditorNavigation(action: () -> Unit): Boolean {
        val currentState = _uiState.value
        if (discardingEditorChanges) return false
        val editingDraft = currentState.screen == AppScreen.ADD_ITEM ||
            (currentState.screen == AppScreen.DETAILS && currentState.isEditing)
        // With editingDraft false this returns false; with editingDraft and isSaving both true it
        // returns true.
        if (!editingDraft || currentState.isSaving) return currentState.isSaving && editingDraft
        val hasUnsavedDraft = currentState.itemDraftDirty ||
            currentState.preparedImage != null ||
            currentState.removeExistingImage ||
            currentState.isImageProcessing
        if (!hasUnsavedDraft) return false
        pendingEditorNavigation = action
        _uiState.update { it.copy(showDiscardChangesConfirmation = true) }
        return true
    }

    /**
     * Dropping the held action here makes a later discardItemChanges return without navigating.
     */
    fun keepEditingItem() {
        pendingEditorNavigation = null
        _uiState.update { it.copy(showDiscardChangesConfirmation = false) }
    }

    /**
     * The draft state is cleared before the held action runs, so the action finds nothing unsaved;
     * the flag is reset in finally so an exception from the action cannot leave later navigations
     * without the check.
     */
    fun discardItemChanges() {
        val action = pendingEditorNavigation ?: return
        pendingEditorNavigation = null
        // Stops an image still being prepared, which would otherwise put a preparedImage back into
        // the discarded draft.
        imageJob?.cancel()
        _uiState.update {
            it.copy(
                itemDraftDirty = false,
                showDiscardChangesConfirmation = false,
                isImageProcessing = false,
                removeExistingImage = false,
                preparedImage = null,
            )
        }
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

    /**
     * Passes itself as the held action, so after a discard the same call runs again. It stops
     * screen loads, image work and the missing-issue task before showing the library list, and
     * drops the image draft and the editing flag.
     */
    fun showLibrarySelection() {
        if (!confirmEditorNavigation { showLibrarySelection() }) {
            requestJob?.cancel()
            imageJob?.cancel()
            missingComicIssuesJob?.cancel()
            _uiState.update { state ->
                state.copy(
                    screen = AppScreen.LIBRARY_SELECTION,
                    isLoadingMissingComicIssues = false,
                    isImageProcessing = false,
                    isEditing = false,
                    removeExistingImage = false,
                    preparedImage = null,
                    missingComicIssues = emptyList(),
                )
            }
        }
    }

    /**
     * Clears any opened received collection before showing the list, then reloads the list.
     */
    fun showOtherCollections() {
        requestJob?.cancel()
        _uiState.update { state ->
            state.copy(
                screen = AppScreen.OTHER_COLLECTIONS,
                receivedContents = null,
                receivedError = null,
            )
        }
        refreshReceivedCollections()
    }

    /**
     * Replaces any received load in flight; since openReceivedCollection shares
     * receivedRequestJob, a refresh also cancels a collection being opened. A cancelled load
     * rethrows without writing, leaving receivedLoading to the request that replaced it.
     */
    fun refreshReceivedCollections() {
        receivedRequestJob?.cancel()
        _uiState.update { state ->
            state.copy(
                receivedLoading = true,
                receivedError = null,
            )
        }
        receivedRequestJob = viewModelScope.launch {
            try {
                val collections = withContext(Dispatchers.IO) {
                    fetchReceivedCollections(this@CollectionViewModel)
                }
                _uiState.update { state ->
                    state.copy(
                        receivedCollections = collections,
                        receivedLoading = false,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update { state ->
                    state.copy(
                        receivedLoading = false,
                        receivedError = error.message ?: "Received collections could not be loaded.",
                    )
                }
            }
        }
    }

    /**
     * Shows the received collection screen at once with a loading flag and no contents, then fills
     * in the contents from the store.
     */
    fun openReceivedCollection(summary: ReceivedCollectionSummary) {
        receivedRequestJob?.cancel()
        _uiState.update {
            it.copy(
                screen = AppScreen.RECEIVED_COLLECTION,
                receivedContents = null,
                receivedItem = null,
                receivedLoading = true,
                receivedError = null
            )
        }
        receivedRequestJob = viewModelScope.launch {
            try {
                val contents = withContext(Dispatchers.IO) {
                    openReceivedCollectionContents(this@CollectionViewModel, summary)
                }
                _uiState.update { it.copy(receivedContents = contents, receivedLoading = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        receivedLoading = false,
                        receivedError = error.message ?: "The received collection could not be opened."
                    )
                }
            }
        }
    }

    /**
     * No loading step is needed: the item passed in is already a full CollectionItemDetails from
     * the opened contents.
     */
    fun openReceivedItem(item: CollectionItemDetails) {
        _uiState.update { it.copy(screen = AppScreen.RECEIVED_DETAILS, receivedItem = item) }
    }

    /**
     * Deletes the received collection being shown; a second call during deletion returns.
     * receivedRequestJob is cancelled so a load cannot overwrite the list the delete returns, but
     * the delete itself is not stored there, so a later refresh does not cancel it.
     */
    fun deleteReceivedCollection() {
        val summary = _uiState.value.receivedContents?.summary ?: return
        if (_uiState.value.receivedDeleting) return
        receivedRequestJob?.cancel()
        _uiState.update { it.copy(receivedDeleting = true, receivedDeleteError = null) }
        viewModelScope.launch {
            try {
                val collections = withContext(Dispatchers.IO) {
                    deleteReceivedCollectionFromStore(summary)
                }
                _uiState.update { state ->
                    // Leave the received screens only when they still show the deleted collection.
                    val showingDeletedCollection = state.receivedContents?.summary?.key == summary.key &&
                        state.screen in setOf(AppScreen.RECEIVED_COLLECTION, AppScreen.RECEIVED_DETAILS)
                    if (showingDeletedCollection) {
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
                // receivedDeleting is cleared before rethrowing; otherwise the guard above would
                // block every later delete.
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

    /**
     * Any failure in the store becomes null, so callers treat unreadable images like missing ones.
     */
    suspend fun loadReceivedImage(transferId: String, url: String): ByteArray? =
        withContext(Dispatchers.IO) {
            runCatching { receivedCollectionStore.getImage(transferId, url) }.getOrNull()
        }

    /**
     * Starts the pending sync, then reloads the collection list in requestJob. The list is sorted
     * with sortedForCollectionMenu, and the previous selection is looked up by id in the new list,
     * so it survives only if its id still exists. A cancelled fetch lands in onFailure, where
     * showError ignores CancellationException, so a superseded refresh reports nothing.
     */
    fun refreshCollections() {
        startPendingSync()
        requestJob?.cancel()
        missingComicIssuesJob?.cancel()
        requestJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    connectionStatus = ServiceConnectionStatus.CONNECTING,
                    error = null,
                )
            }
            // Only the fetch itself is guarded; failures there are reported through showError.
            runCatching {
                withContext(Dispatchers.IO) { fetchCollections(this@CollectionViewModel) }
            }.onSuccess { allCollections ->
                val selectedCollection = allCollections.firstOrNull { it.id == _uiState.value.selectedCollection?.id }
                _uiState.update {
                    it.copy(
                        collections = allCollections.sortedForCollectionMenu(),
                        selectedCollection = selectedCollection,
                        items = emptyList(),
                        screen = when {
                            selectedCollection != null -> AppScreen.ITEMS
                            allCollections.isEmpty() && apiClient.isConnected -> AppScreen.ONBOARDING
                            else -> AppScreen.HOME
                        },
                        // Stays loading while the items of the reselected collection are fetched.
                        isLoading = selectedCollection != null,
                        connectionStatus = currentConnectionStatus(),
                        showingMissingComicIssues = false,
                        isLoadingMissingComicIssues = false,
                        missingComicIssues = emptyList(),
                        missingComicIssueNotice = null,
                        error = null,
                    )
                }
                if (selectedCollection != null) {
                    // Runs inside the same requestJob coroutine, so cancelling a refresh also
                    // cancels this items load.
                    loadItems(selectedCollection)
                }
                // Cache sync runs only for remote storage with a live connection.
                if (storageMode == StorageMode.REMOTE && apiClient.isConnected) {
                    startCacheSync(allCollections)
                }
            }.onFailure { error ->
                showError(error)
            }
        }
    }

    /**
     * Opens a collection's items. A tap on the collection already shown with rows returns without
     * reloading; an empty row list, as after a failed load, is loaded again.
     */
    fun selectCollection(collection: CollectionSummary) {
        if (confirmEditorNavigation { selectCollection(collection) }) {
            return
        }
        val currentState = _uiState.value
        if (
            collection.id == currentState.selectedCollection?.id &&
            currentState.screen == AppScreen.ITEMS &&
            currentState.items.isNotEmpty()
        ) {
            return
        }
        requestJob?.cancel()
        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                isLoading = true,
                screen = AppScreen.ITEMS,
                selectedCollection = collection,
                items = emptyList(),
                selectedItem = null,
                isEditing = false,
                visibleShareSelection = null,
                showingMissingComicIssues = false,
                missingComicIssues = emptyList(),
                missingComicIssueNotice = null,
                isLoadingMissingComicIssues = false,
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
        // rows to step through.
        detailNavigationItems = visibleItems.ifEmpty { _uiState.value.items }
        loadItem(item)
    }

    fun openPreviousItem() {
        openAdjacentItem(-1)
    }

    fun openNextItem() {
        openAdjacentItem(1)
    }

    /**
     * Besides the navigation order, the visible rows become the share selection for the current
     * collection; with no collection the selection becomes null.
     */
    fun updateDetailNavigationItems(visibleItems: List<CollectionItemSummary>) {
        detailNavigationItems = visibleItems
        _uiState.update { state ->
            state.copy(
                visibleShareSelection = state.selectedCollection?.let { collection ->
                    CollectionShareRequest(
                        collection.id,
                        visibleItems.map { it.id }.toSet(),
                    )
                },
            )
        }
    }

    /**
     * Clears the marker only if it still names itemId, so acknowledging an older item cannot clear
     * a newer one set by a later save or by the pending sync.
     */
    fun clearNewItemToShow(itemId: String) {
        _uiState.update {
            if (it.newItemToShowId == itemId) {
                it.copy(newItemToShowId = null)
            } else {
                it
            }
        }
    }

    /**
     * Shows, hides or reloads the missing comic issues. A call while the list is shown hides it
     * unless refresh is set. Only Comics collections take part, compared without case. With no
     * inventory series from selectedComicInventories, a notice is shown and no task starts;
     * otherwise the previous task is cancelled and LoadMissingComicIssuesTask runs with the state
     * snapshot, the library key and refresh.
     */
    fun toggleMissingComicIssues(
        visibleItems: List<CollectionItemSummary>,
        refresh: Boolean = false,
    ) {
        val currentState = _uiState.value
        if (currentState.showingMissingComicIssues && !refresh) {
            dismissMissingComicIssues()
            return
        }
        val collection = currentState.selectedCollection ?: return
        if (!collection.type.equals("Comics", ignoreCase = true)) {
            return
        }
        val inventoryItems = selectedComicInventories(visibleItems, currentState.items)
        // The key ties results and bought flags to one storage mode, server settings and
        // collection, so a task result or row from another library can be recognised and ignored.
        val libraryKey = comicIssueLibraryKey(
            currentState.storageMode,
            currentState.settings,
            collection.id,
        )
        if (inventoryItems.isEmpty()) {
            _uiState.update {
                it.copy(
                    showingMissingComicIssues = true,
                    isLoadingMissingComicIssues = false,
                    missingComicIssues = emptyList(),
                    missingComicIssueNotice = "No numeric comic issues are present in the current selection.",
                )
            }
            return
        }

        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                showingMissingComicIssues = true,
                isLoadingMissingComicIssues = true,
                missingComicIssues = emptyList(),
                missingComicIssueNotice = "Preparing missing issues…",
            )
        }
        missingComicIssuesJob = viewModelScope.launch {
            LoadMissingComicIssuesTask(
                currentState,
                this@CollectionViewModel,
                libraryKey,
                inventoryItems,
                refresh,
            ).execute()
        }
    }

    /**
     * Key of the library now on screen, or null with no collection; compared with the key carried
     * by rows and tasks before any result is applied.
     */
    internal fun currentComicLibraryKey(): String? {

        val state = _uiState.value
        val collectionId = state.selectedCollection?.id ?: return null
        return comicIssueLibraryKey(state.storageMode, state.settings, collectionId)
    }

    /**
     * Flips the bought flag of a missing issue and shows the stored result; rows from a library no
     * longer on screen are ignored and the write holds comicBoughtMutex. Every row of the same
     * library and series is refreshed from the returned boughtIssues, not only the tapped one: if
     * the memory now holds issues 3 and 5, rows 3 and 5 of that series show bought and row 4 does
     * not.
     */
    fun toggleComicIssueBought(issue: MissingComicIssueListItem) {
        if (issue.libraryKey != currentComicLibraryKey()) return
        viewModelScope.launch {
            comicBoughtMutex.withLock {
                try {
                    val updatedMemory = withContext(Dispatchers.IO) {
                        toggleBoughtMemory(this@CollectionViewModel, issue)
                    }
                    _uiState.update { current ->
                        current.copy(
                            missingComicIssues = current.missingComicIssues.map { item ->
                                if (
                                    item.libraryKey == issue.libraryKey &&
                                    comicSeriesKey(item.seriesTitle) == comicSeriesKey(issue.seriesTitle)
                                ) {
                                    item.copy(isBought = updatedMemory.boughtIssues.contains(item.issueNumber))
                                } else {
                                    item
                                }
                            },
                        )
                    }
                } catch (error: CancellationException) {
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
        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                missingComicIssueNotice = null,
                isLoadingMissingComicIssues = false,
                missingComicIssues = emptyList(),
                showingMissingComicIssues = false,
            )
        }
    }

    /**
     * Steps from requestedItem first, so repeated taps while a load runs advance from the item
     * being loaded rather than the one still shown. The target is looked up in
     * detailNavigationItems, then in the loaded items; an id found in neither does nothing.
     */
    private fun openAdjacentItem(direction: Int) {
        val currentId = requestedItem?.id ?: _uiState.value.selectedItem?.id ?: return
        val id = adjacentItemId(
            itemIds = detailNavigationItems.map { it.id },
            currentItemId = currentId,
            direction = direction,
        ) ?: return
        val detailItem = detailNavigationItems.firstOrNull { it.id == id }
        if (detailItem != null) {
            loadItem(detailItem, keepCurrentItemWhileLoading = true)
        } else {
            _uiState.value.items.firstOrNull { it.id == id }?.let { item ->
                loadItem(item, keepCurrentItemWhileLoading = true)
            }
        }
    }

    /**
     * Shows the details screen with a loading flag and loads one item in requestJob. Cached
     * collection details are passed on only when they belong to the selected collection, otherwise
     * null. With keepCurrentItemWhileLoading the previous item stays visible until the new one
     * arrives. Without a selected collection nothing happens and requestedItem keeps its value.
     */
    private fun loadItem(
        item: CollectionItemSummary,
        keepCurrentItemWhileLoading: Boolean = false,
    ) {
        val collection = _uiState.value.selectedCollection ?: return
        val detailCollection = _uiState.value.collectionDetails
            ?.takeIf { it.id == collection.id }
        requestedItem = item
        requestJob?.cancel()
        _uiState.update { current ->
            current.copy(
                error = null,
                selectedItem = if (keepCurrentItemWhileLoading) current.selectedItem else null,
                isLoading = true,
                isEditing = false,
                isSaving = false,
                screen = AppScreen.DETAILS,
            )
        }
        requestJob = viewModelScope.launch {
            loadItemDetails(collection, detailCollection, item)
        }
    }

    /**
     * Opens the episode list of the selected item; either the item's or the collection's type must
     * pass isSeriesCollectionType. Episodes already loaded are shown without a loading flag.
     */
    fun openEpisodes() {
        val collection = _uiState.value.selectedCollection ?: return
        val item = _uiState.value.selectedItem ?: return
        if (!isSeriesCollectionType(item.collectionType) && !isSeriesCollectionType(collection.type)) return
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                screen = AppScreen.EPISODES,
                isLoading = !it.episodesLoaded,
            )
        }
        requestJob = viewModelScope.launch {
            // Cached episodes are shown first, then replaced by the service's list.
            val cached = withContext(Dispatchers.IO) {
                loadCachedEpisodes(collection, item)
            }
            // Each write checks that the screen is still EPISODES for the same item, because the
            // user may have gone back or chosen another item during the load.
            if (cached != null && _uiState.value.screen == AppScreen.EPISODES && _uiState.value.selectedItem?.id == item.id) {
                _uiState.update { state ->
                    state.copy(
                        episodes = cached,
                        episodesLoaded = true,
                        isLoading = false,
                    )
                }
            }

            val result = runCatching {
                withContext(Dispatchers.IO) { fetchEpisodes(collection, item) }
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
                        )
                    }
                }
            }
            // A failed fetch counts as an error only when no cached list was shown; with a cache,
            // loading just stops and the cached episodes stay.
            result.exceptionOrNull()?.let {
                if (cached == null) showError(it) else _uiState.update {
                    state -> state.copy(isLoading = false, connectionStatus = currentConnectionStatus())
                }
            }
        }
    }

    /**
     * Editing needs a connected state and client, an item whose id isPendingItem rejects, and
     * loaded collection details; if any is missing the call does nothing.
     */
    fun startEdit() {
        if (_uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) return
        if (_uiState.value.selectedItem?.id?.let(::isPendingItem) == true) return
        if (_uiState.value.selectedItem == null || _uiState.value.collectionDetails == null) return
        _uiState.update {
            it.copy(
                isEditing = true,
                isSaving = false,
            )
        }
    }

    fun cancelEdit() {
        imageJob?.cancel()
        _uiState.update {
            it.copy(
                isEditing = false,
                isSaving = false,
            )
        }
    }

    fun startAddItem() {
        startAddItem(scanImmediately = false)
    }

    fun startScanItem() {
        startAddItem(scanImmediately = true)
    }

    /**
     * Cleared once the scanner is shown, so coming back to the add screen does not open it again.
     */
    fun barcodeScanOpened() {
        _uiState.update { it.copy(scanNewItemOnOpen = false) }
    }

    /**
     * Opens the add-item screen, optionally with the scanner first. The trial check gets the
     * number of collections and the collection's itemCount; a TrialLimitException goes to
     * showError, which sets trialRestrictionMessage instead of error. Collection details are then
     * loaded in requestJob.
     */
    private fun startAddItem(scanImmediately: Boolean) {
        if (confirmEditorNavigation { startAddItem(scanImmediately) }) return
        if (_uiState.value.isSaving) return
        val collection = _uiState.value.selectedCollection ?: return
        try {
            TrialLimits.checkNewItem(_uiState.value.collections.size, collection.itemCount)
        } catch (err: TrialLimitException) {
            showError(err)
            return
        }
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                screen = AppScreen.ADD_ITEM,
                isLoading = true,
                isEditing = false,
                isSaving = false,
                scanNewItemOnOpen = scanImmediately
            )
        }
        requestJob = viewModelScope.launch {
            loadCollectionDetails(collection)
        }
    }

    /**
     * Needs a connected client and a passing trial check on the number of collections. With no
     * collections yet, the onboarding screen is shown instead of the add screen; episode data is
     * dropped either way.
     */
    fun startAddCollection() {
        if (confirmEditorNavigation { startAddCollection() }) return
        if (!apiClient.isConnected) return
        try {
            TrialLimits.checkNewCollection(_uiState.value.collections.size)
        } catch (err: TrialLimitException) {
            showError(err)
            return
        }
        requestJob?.cancel()
        _uiState.update {
            val targetScreen = if (it.collections.isEmpty()) {
                AppScreen.ONBOARDING
            } else {
                AppScreen.ADD_COLLECTION
            }
            it.copy(
                screen = targetScreen,
                episodes = emptyList(),
                episodesLoaded = false,
                isLoading = false,
            )
        }
    }

    /**
     * Creates a collection remotely and selects it. A running save stops the call silently, a
     * disconnected client with an error.
     */
    fun saveNewCollection(
        name: String,
        type: String,
        fields: List<CollectionFieldDefinition>
    ) {
        if (_uiState.value.isSaving) return
        if (!apiClient.isConnected) {
            showError(
                IllegalStateException("Connect to the collection service before creating a collection.")
            )
            return
        }

        requestJob?.cancel()
        _uiState.update { state ->
            state.copy(error = null, isSaving = true)
        }
        requestJob = viewModelScope.launch {
            runCatching {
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
                // The new summary is appended, then distinctBy keeps the first entry per id, so if
                // the list already held that id its existing entry stays while the selection uses
                // the new summary.
                _uiState.update { state ->
                    val collections = (state.collections + createdSummary)
                        .distinctBy { it.id }
                        .sortedForCollectionMenu()
                    state.copy(
                        collections = collections,
                        selectedCollection = createdSummary,
                        collectionDetails = collection,
                        items = emptyList(),
                        selectedCollectionCategories = collection.categories,
                        selectedItem = null,
                        screen = AppScreen.ITEMS,
                        isSaving = false,
                        connectionStatus = currentConnectionStatus(),
                        error = null
                    )
                }
            }.onFailure(::showError)
        }
    }

    /**
     * Deletes the selected collection when connected and not saving. On success the selection is
     * cleared and refreshCollections follows; with no selection there it lands on HOME, or on
     * ONBOARDING when the list is empty and the client is connected.
     */
    fun deleteSelectedCollection() {
        if (confirmEditorNavigation(::deleteSelectedCollection)) {
            return
        }

        val collection = _uiState.value.selectedCollection ?: return
        if (
            _uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED ||
            _uiState.value.isSaving
        ) {
            return
        }

        requestJob?.cancel()
        _uiState.update {
            it.copy(
                error = null,
                isSaving = true
            )
        }
        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    deleteCollection(collection)
                }
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        selectedCollection = null,
                        collectionDetails = null,
                        selectedCollectionCategories = emptyList(),
                        items = emptyList(),
                        selectedItem = null,
                        screen = AppScreen.ITEMS,
                        isSaving = false,
                        error = null
                    )
                }
                refreshCollections()
            }.onFailure(::showError)
        }
    }

    /**
     * Deletes the selected item. Items whose id isPendingItem accepts can be deleted without a
     * connection; any other item needs one. Nothing happens during a save or while pending items
     * are syncing.
     */
    fun deleteSelectedItem() {
        val collection = _uiState.value.selectedCollection ?: return
        val item = _uiState.value.selectedItem ?: return
        val isPending = isPendingItem(item.id)

        if (
            !isPending &&
            _uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED
        ) {
            return
        }
        if (_uiState.value.isSaving || _uiState.value.isSyncingPendingItems) return

        requestJob?.cancel()
        _uiState.update {
            it.copy(
                error = null,
                isSaving = true
            )
        }
        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    deleteItem(collection, item)
                }
            }.onSuccess {
                startPendingSync()

                val nextItems = _uiState.value.items.filterNot { candidate ->
                    candidate.id == item.id
                }
                // The count comes from the remaining rows: five loaded rows minus the deleted one
                // give itemCount 4, written to the list entry, the selection and the details.
                val nextCollection = collection.copy(itemCount = nextItems.size)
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
                        screen = AppScreen.ITEMS,
                        isSaving = false,
                        error = null
                    )
                }
            }.onFailure(::showError)
        }
    }

    /**
     * Prepares a picked image in imageJob, replacing any earlier preparation; on failure the
     * prepared image is dropped and the error shown.
     */
    fun selectImage(uri: Uri) {
        imageJob?.cancel()
        _uiState.update { it.copy(isImageProcessing = true) }
        imageJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    prepareSelectedImage(uri)
                }
            }.onSuccess { prepared ->
                _uiState.update {
                    // Only a local pick clears removeExistingImage; a remote pick leaves that flag as it
                    // was.
                    it.copy(
                        isImageProcessing = false,
                        removeExistingImage = false,
                        preparedImage = prepared
                    )
                }
            }.onFailure { error ->
                // A cancelled load was replaced or dropped on purpose: it reports nothing.
                if (error is CancellationException) throw error
                _uiState.update {
                    it.copy(
                        isImageProcessing = false,
                        preparedImage = null,
                        error = error.message ?: "The selected image could not be prepared."
                    )
                }
            }
        }
    }

    /**
     * Both remote pickers download through their own lookup client and then share
     * prepareRemoteImage.
     */
    fun selectRemoteImage(url: String) {
        prepareRemoteImage(url) { imageUrl ->
            imdbLookupClient.downloadImage(imageUrl)
        }
    }

    fun selectComicImage(url: String) {
        prepareRemoteImage(url) { imageUrl ->
            comicLookupClient.downloadImage(imageUrl)
        }
    }

    /**
     * On failure the earlier preparedImage is kept, unlike selectImage, and only the error is set.
     */
    private fun prepareRemoteImage(
        url: String,
        downloader: (String) -> ByteArray
    ) {
        // A blank URL returns before any state change, so isImageProcessing and the current
        // selection stay as they were.
        if (url.isBlank()) return
        imageJob?.cancel()
        _uiState.update { it.copy(isImageProcessing = true) }
        imageJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val imageBytes = downloader(url)
                    // An empty download counts as missing artwork; the require failure's message
                    // becomes the error below.
                    require(imageBytes.isNotEmpty()) {
                        "Cover artwork was not found."
                    }
                    ImageProcessor.prepare(imageBytes)
                }
            }.onSuccess { prepared ->
                _uiState.update {
                    it.copy(
                        isImageProcessing = false,
                        preparedImage = prepared
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _uiState.update {
                    it.copy(
                        isImageProcessing = false,
                        error = error.message ?: "Cover artwork could not be downloaded."
                    )
                }
            }
        }
    }

    /**
     * Moves the movie search to Dispatchers.IO; the lookups below follow the same pattern and let
     * exceptions reach the caller.
     */
    suspend fun searchImdb(
        query: String,
        isSeries: Boolean,
        moviesOnly: Boolean = false
    ): List<ImdbSearchResult> {
        return withContext(Dispatchers.IO) {
            movieLookupClient.search(query, isSeries, moviesOnly)
        }
    }

    fun getMovieLookupProviderName(): String {
        return _uiState.value.movieLookupSettings.provider.label
    }

    suspend fun searchDvdByBarcode(barcode: String): DvdBarcodeSearchResult {
        return withContext(Dispatchers.IO) {
            dvdBarcodeLookupClient.search(barcode)
        }
    }

    suspend fun loadImdbMetadata(result: ImdbSearchResult, isSeries: Boolean): ImdbTitleMetadata {
        return withContext(Dispatchers.IO) {
            movieLookupClient.getMetadata(result, isSeries)
        }
    }

    suspend fun searchAlbums(title: String, artist: String): List<AlbumSearchResult> {
        return withContext(Dispatchers.IO) {
            musicAlbumLookupClient.search(title, artist)
        }
    }

    suspend fun searchAlbumsByBarcode(barcode: String): List<AlbumSearchResult> {
        return withContext(Dispatchers.IO) {
            musicAlbumLookupClient.searchByBarcode(barcode)
        }
    }

    suspend fun loadAlbumMetadata(result: AlbumSearchResult): AlbumMetadata {
        return withContext(Dispatchers.IO) {
            musicAlbumLookupClient.getMetadata(result)
        }
    }

    /**
     * The book searches call the client without switching dispatcher here, and onResults is passed
     * through unchanged.
     */
    suspend fun searchBooks(
        title: String,
        author: String,
        onResults: ((List<BookSearchResult>) -> Unit)? = null
    ): List<BookSearchResult> {
        return bookLookupClient.search(title = title, author = author, onResults = onResults)
    }

    suspend fun searchBookByIsbn(
        isbn: String,
        onResults: ((List<BookSearchResult>) -> Unit)? = null
    ): List<BookSearchResult> {
        return bookLookupClient.searchByIsbn(isbn = isbn, onResults = onResults)
    }

    suspend fun loadBookMetadata(result: BookSearchResult): BookMetadata {
        return withContext(Dispatchers.IO) {
            bookLookupClient.getMetadata(result)
        }
    }

    suspend fun searchComics(
        seriesTitle: String?,
        issueNumber: String?,
    ): List<ComicSearchResult> = withContext(Dispatchers.IO) {
        comicLookupClient.search(seriesTitle.orEmpty(), issueNumber.orEmpty())
    }

    /**
     * A null result fails requireNotNull with IllegalArgumentException, which reaches the caller.
     */
    suspend fun loadComicMetadata(result: ComicSearchResult?): ComicMetadata {
        return withContext(Dispatchers.IO) {
            comicLookupClient.getMetadata(requireNotNull(result))
        }
    }

    /**
     * A null url or any download failure gives null: requireNotNull throws inside runCatching,
     * which turns it into null. The two loaders below work the same way.
     */
    suspend fun loadRemoteImage(url: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            runCatching { imdbLookupClient.downloadImage(requireNotNull(url)) }.getOrNull()
        }
    }

    suspend fun loadComicRemoteImage(url: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            runCatching { comicLookupClient.downloadImage(requireNotNull(url)) }.getOrNull()
        }
    }

    suspend fun loadAlbumCoverImage(url: String?): ByteArray? {
        return withContext(Dispatchers.IO) {
            runCatching { musicAlbumLookupClient.downloadImage(requireNotNull(url)) }.getOrNull()
        }
    }

    /**
     * Drops the prepared image. When editing an item that has an image URL, the existing image is
     * also marked for removal; when adding, the flag becomes false.
     */
    fun removeImage() {
        imageJob?.cancel()
        _uiState.update { state ->
            state.copy(
                isImageProcessing = false,
                // An item being edited that already has an image is marked for image removal.
                removeExistingImage = state.isEditing && state.selectedItem?.imageUrl != null,
                preparedImage = null,
            )
        }
    }

    /**
     * Saves a new item into the selected collection. The prepared image is read before the launch,
     * so the image sent is the one chosen when saving began. On success the row is appended, the
     * count becomes the new row total, newItemToShowId marks the row for the list, and the pending
     * sync is started.
     */
    fun saveNewItem(item: NewCollectionItem) {
        if (_uiState.value.isSaving) return
        val targetCollection = _uiState.value.selectedCollection ?: return
        val preparedImage = _uiState.value.preparedImage
        requestJob?.cancel()
        _uiState.update {
            it.copy(isSaving = true)
        }

        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    saveNewItemRemotely(targetCollection, item, preparedImage)
                }
            }.onSuccess { savedItem ->
                val newItemSummary = itemSummary(savedItem)
                // The list is read after the save returns, so rows changed meanwhile are kept and
                // the count matches what is shown.
                val newItems = _uiState.value.items + newItemSummary
                val updatedCollection =
                    targetCollection.copy(itemCount = newItems.size)
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        isSaving = false,
                        isEditing = false,
                        screen = AppScreen.ITEMS,
                        collections = state.collections.map {
                            if (it.id == updatedCollection.id) updatedCollection else it
                        },
                        selectedCollection = updatedCollection,
                        items = newItems,
                        newItemToShowId = savedItem.id,
                        selectedItem = null,
                        preparedImage = null,
                        connectionStatus = currentConnectionStatus(),
                    )
                }
                startPendingSync()
            }.onFailure(::showError)
        }
    }

    /**
     * Saves edits to the selected item; it needs a connection and no save in progress. On success
     * only the matching row is replaced and the screen returns to the item list.
     */
    fun saveEditedItem(item: NewCollectionItem) {
        if (_uiState.value.isSaving || _uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) return

        val selectedCollection = _uiState.value.selectedCollection ?: return
        val selectedItem = _uiState.value.selectedItem ?: return
        // Read before launching, like the removal flag below, so changes made during the save do
        // not alter what is sent.
        val preparedImage = _uiState.value.preparedImage
        val itemToSave = item.copy(
            removeImage = _uiState.value.removeExistingImage,
        )
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                isSaving = true,
                error = null,
            )
        }
        requestJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    saveEditedItemRemotely(
                        this@CollectionViewModel,
                        selectedCollection,
                        selectedItem,
                        itemToSave,
                        preparedImage,
                    )
                }
            }.onSuccess { updatedItem ->
                val updatedSummary = itemSummary(updatedItem)
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        isSaving = false,
                        selectedItem = null,
                        screen = AppScreen.ITEMS,
                        isEditing = false,
                        preparedImage = null,
                        removeExistingImage = false,
                        items = state.items.map { if (it.id == updatedItem.id) updatedSummary else it },
                        connectionStatus = currentConnectionStatus(),
                        error = null,
                    )
                }
            }.onFailure { error ->
                showError(error)
            }
        }
    }

    /**
     * Flips a favourite at once in the list, then asks the server. Pending items are ignored;
     * without a connection an error is shown and nothing changes. On success the server's item
     * replaces the row and, if selected, the details; on failure the row returns to the value it
     * had when tapped. The request is not stored in a Job, so quick taps can run several requests
     * at once.
     */
    fun toggleFavorite(item: CollectionItemSummary) {
        if (isPendingItem(item.id)) {
            return
        }
        val selectedCollection = _uiState.value.selectedCollection
        if (_uiState.value.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) {
            _uiState.update {
                it.copy(error = "Connect to the collection service to change favorites.")
            }
            return
        }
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
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    updateFavoriteItem(
                        this@CollectionViewModel,
                        selectedCollection,
                        item,
                        nextFavoriteState,
                    )
                }
            }.onSuccess { updatedItem ->
                val updatedSummary = itemSummary(updatedItem)
                _uiState.update { state ->
                    state.copy(
                        items = state.items.map { if (it.id == updatedItem.id) updatedSummary else it },
                        selectedItem = state.selectedItem?.let {
                            if (it.id == updatedItem.id) updatedItem else it
                        },
                        error = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        items = state.items.map { currentItem ->
                            if (currentItem.id == item.id) {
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

    /**
     * Same pattern as toggleFavorite for the selected item's watched flag: shown at once, replaced
     * by the server's item on success, restored to the captured previous value on failure.
     */
    fun setSelectedMovieWatched(isWatched: Boolean) {
        val state = _uiState.value
        val collection = state.selectedCollection ?: return
        val item = state.selectedItem ?: return
        if (state.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) {
            _uiState.update { it.copy(error = "Connect to the collection service to change watched state.") }
            return
        }
        val previous = item.isWatched
        // Update the UI right away; the server result confirms or reverts it.
        _uiState.update { current ->
            current.copy(
                items = current.items.map { summary ->
                    if (summary.id == item.id) summary.copy(isWatched = isWatched) else summary
                },
                selectedItem = current.selectedItem?.copy(isWatched = isWatched),
            )
        }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    setSelectedMovieWatchedRemotely(collection, item, isWatched)
                }
            }.onSuccess { updated ->
                _uiState.update { current ->
                    current.copy(
                        items = current.items.map { summary ->
                            if (summary.id == item.id) summary.copy(isWatched = updated.isWatched) else summary
                        },
                        selectedItem = updated,
                        error = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update { current ->
                    current.copy(
                        items = current.items.map { summary ->
                            if (summary.id == item.id) summary.copy(isWatched = previous) else summary
                        },
                        selectedItem = current.selectedItem?.copy(isWatched = previous),
                    )
                }
                showError(error)
            }
        }
    }

    /**
     * The episode's own isWatched at tap time is what a failure restores; on success the returned
     * episode replaces the entry with the same id.
     */
    fun setEpisodeWatched(episode: SeriesEpisode, isWatched: Boolean) {
        val state = _uiState.value
        val collection = state.selectedCollection ?: return
        val item = state.selectedItem ?: return
        if (state.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected) {
            _uiState.update { it.copy(error = "Connect to the collection service to change watched state.") }
            return
        }
        // Update the UI right away; the server result confirms or reverts it.
        _uiState.update { current ->
            current.copy(
                episodes = current.episodes.map { entry ->
                    if (entry.id == episode.id) entry.copy(isWatched = isWatched) else entry
                },
            )
        }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    setEpisodeWatchedRemotely(collection, item, episode, isWatched)
                }
            }.onSuccess { updated ->
                _uiState.update { current ->
                    current.copy(
                        episodes = current.episodes.map { entry ->
                            if (entry.id == updated.id) updated else entry
                        },
                        error = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update { current ->
                    current.copy(
                        episodes = current.episodes.map { entry ->
                            if (entry.id == episode.id) entry.copy(isWatched = episode.isWatched) else entry
                        },
                    )
                }
                showError(error)
            }
        }
    }

    /**
     * Opens settings, dropping the selected item and any screen load.
     */
    fun showSettings() {
        if (confirmEditorNavigation { showSettings() }) return
        // Recorded before the screen changes to SETTINGS so navigateBack can return here.
        utilityReturnScreen = _uiState.value.screen
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                isLoading = false,
                error = null,
                selectedItem = null,
                screen = AppScreen.SETTINGS,
            )
        }
    }

    /**
     * The store is written first; the state then takes the same settings object.
     */
    fun saveAppearance(settings: AppearanceSettings) {
        settingsStore.saveAppearance(settings)
        _uiState.update { it.copy(appearance = settings) }
    }

    fun saveSharingProfileName(name: String) {
        updateSharingProfile { it.copy(name = name) }
    }

    fun selectSharingProfilePicture(uri: Uri) {
        // The picture is read inside the change lambda, so it runs on Dispatchers.IO, and any
        // failure ends up in profileError.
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
        _uiState.update { it.copy(profileError = null) }
    }

    /**
     * Applies change to the profile and saves it through UpdateSharingProfileTask on
     * Dispatchers.IO; the state then holds the profile the task returns. Only one update runs at a
     * time because profileBusy is checked first and set before the launch. The profile is read
     * before launching, so change applies to the profile shown when the call was made.
     */
    private fun updateSharingProfile(change: (SharingProfile) -> SharingProfile) {
        if (_uiState.value.profileBusy) return

        val currentProfile = _uiState.value.sharingProfile
        _uiState.update {
            it.copy(
                profileBusy = true,
                profileError = null,
            )
        }

        viewModelScope.launch {
            try {
                val refreshed = withContext(Dispatchers.IO) {
                    UpdateSharingProfileTask(this@CollectionViewModel, change, currentProfile).execute()
                }
                _uiState.update {
                    it.copy(
                        sharingProfile = refreshed,
                        profileBusy = false,
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        profileBusy = false,
                        profileError = "Your profile could not be saved. ${error.message.orEmpty()}",
                    )
                }
            }
        }
    }

    /**
     * Opens Tools and loads statistics in requestJob; the old statistics are cleared so no stale
     * numbers show while loading.
     */
    fun showTools() {
        if (confirmEditorNavigation(action = ::showTools)) return
        utilityReturnScreen = _uiState.value.screen

        requestJob?.cancel()
        // Leaving the current screen clears its transient selection and dialog state.
        _uiState.update {
            it.copy(
                screen = AppScreen.TOOLS,
                visibleShareSelection = null,
                statisticsLoading = true,
                error = null,
                statistics = null,
            )
        }

        requestJob = viewModelScope.launch {
            val loaded = runCatching {
                withContext(Dispatchers.IO) {
                    fetchStatistics()
                }
            }
            if (loaded.isSuccess) {
                val statistics = loaded.getOrNull()
                _uiState.update { current ->
                        current.copy(
                            connectionStatus = currentConnectionStatus(),
                            statisticsLoading = false,
                            statistics = statistics,
                            error = null,
                        )
                    }
                }
                // Cancellation returns without writing, since the action that cancelled requestJob
                // now owns the state.
                loaded.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) return@launch
                    _uiState.update { current ->
                        current.copy(
                            connectionStatus = currentConnectionStatus(),
                            statisticsLoading = false,
                            error = error.message ?: "Statistics could not be loaded.",
                        )
                    }
                }
        }
    }

    private fun nearbyTransfer(): NearbyCollectionTransfer {
        // The controller is built on first use and cached. onState compares against the phase
        // still held in state before storing the new transfer, so moving that update first would
        // make the check never true.
        return nearbyTransferController ?: NearbyCollectionTransfer(
            context = getApplication(),
            scope = viewModelScope,
            receivedCollections = receivedCollectionStore,
            onState = { transfer ->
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

    /**
     * Shares one collection, or only itemIds from it; an id not in the loaded list returns
     * silently. The collection's name becomes the share name.
     */
    fun shareCollection(collectionId: String, itemIds: Set<String>? = null) {
        val collection = _uiState.value.collections.firstOrNull { it.id == collectionId }
        val shareName = collection?.name ?: return
        prepareShare(
            requests = listOf(CollectionShareRequest(collectionId = collectionId, itemIds = itemIds)),
            name = shareName,
        )
    }

    /**
     * Passes a null request list, which prepareShare lets through, with the fixed name "My
     * collection".
     */
    fun shareEntireLibrary() {
        prepareShare(
            requests = null,
            name = "My collection",
        )
    }

    /**
     * Builds the share file and header on Dispatchers.IO, then hands them to the nearby transfer.
     * Shares, backups and nearby transfers exclude each other, and a profile save in progress is
     * reported rather than ignored. Example: a remote client that is not connected, or a state of
     * OFFLINE, gives useLocalCache true; a client using local storage always gives false. A null
     * request list passes, an empty one is refused.
     */
    private fun prepareShare(requests: List<CollectionShareRequest>?, name: String) {
        if (_uiState.value.profileBusy) {
            reportShareFailure("Wait for your profile to finish saving, then try again.")
            return
        }
        if (_uiState.value.shareProgress?.isRunning == true) return
        if (_uiState.value.backupProgress?.isRunning == true) return
        if (_uiState.value.nearbyTransfer.isActive) return
        val client = apiClient
        val profile = _uiState.value.sharingProfile
        // Share from the local cache when the remote service is unreachable.
        val offlineByStatus = _uiState.value.connectionStatus == ServiceConnectionStatus.OFFLINE
        val useLocalCache = !client.usesLocalStorage && (offlineByStatus || !client.isConnected)
        if (requests != null && requests.isEmpty()) {
            reportShareFailure("There are no collections to share.")
            return
        }
        val status = if (useLocalCache) "Preparing cached collection…" else "Preparing collection…"
        _uiState.update {
            it.copy(
                shareProgress = BackupProgress(0, status, isRunning = true),
                shareMessage = null
            )
        }
        sharePreparationJob = viewModelScope.launch {
            // Holder that buildShareHeader fills with the file it writes, so the file stays
            // reachable here if a later step throws.
            val temporaryFile = Ref.ObjectRef<File?>()
            try {
                // temporaryFile is assigned inside buildShareHeader, so a failure after the file is
                // built still reaches the removal in finally.
                val header: CollectionTransferHeader = withContext(Dispatchers.IO) {
                    buildShareHeader(this@CollectionViewModel, temporaryFile, requests, client, useLocalCache, name, profile)
                }
                _uiState.update {
                    it.copy(
                        shareProgress = null
                    )
                }
                nearbyTransfer().startSending(requireNotNull(temporaryFile.element), header, profile)
                // Cleared once startSending has the file, so on this path the finally step gets an
                // empty holder, while a failing step leaves it holding whatever file was built.
                temporaryFile.element = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        shareProgress = null,
                        shareMessage = error.message
                            ?: "The collection could not be prepared."
                    )
                }
            } finally {
                // NonCancellable lets this step run even when closeNearbyTransfer has cancelled
                // sharePreparationJob.
                withContext(NonCancellable + Dispatchers.IO) {
                    removePreparedShareFile(temporaryFile, this@CollectionViewModel)
                }
            }
        }
    }

    /**
     * Starts listening for an incoming collection under the same exclusion rules as prepareShare.
     */
    fun startReceivingCollection() {
        if (_uiState.value.profileBusy) {
            reportShareFailure("Wait for your profile to finish saving, then try again.")
            return
        }
        if (_uiState.value.shareProgress?.isRunning == true) return
        if (_uiState.value.backupProgress?.isRunning == true) return
        if (_uiState.value.nearbyTransfer.isActive) return
        nearbyTransfer().startReceiving(_uiState.value.sharingProfile)
    }

    fun connectNearbyPhone(phone: NearbyPhone) {
        nearbyTransfer().connect(phone)
    }

    fun confirmNearbyConnection() {
        nearbyTransfer().confirmConnection()
    }

    /**
     * Uses the field directly, so closing never builds a controller that did not exist; cancelling
     * sharePreparationJob stops a share still being prepared.
     */
    fun closeNearbyTransfer() {
        sharePreparationJob?.cancel()
        nearbyTransferController?.close()
        _uiState.update {
            it.copy(
                shareProgress = null
            )
        }
    }

    fun dismissShareMessage() = _uiState.update { it.copy(shareMessage = null) }

    fun reportShareFailure(message: String) =
        _uiState.update { it.copy(shareMessage = message) }

    /**
     * Closes any controller built by nearbyTransfer; none is created here.
     */
    override fun onCleared() {
        nearbyTransferController?.close()
        super.onCleared()
    }

    /**
     * Writes a database backup to uri. When it ends, backupProgress stays set with isRunning
     * false, which lets the guards here and in prepareShare pass again.
     */
    fun exportLocalBackup(uri: Uri) {
        // Backups are made only in local storage mode.
        if (storageMode != StorageMode.LOCAL) return
        if (_uiState.value.backupProgress?.isRunning == true) return
        if (_uiState.value.shareProgress?.isRunning == true) return
        if (_uiState.value.nearbyTransfer.isActive) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    backupProgress = BackupProgress(0, "Creating backup…", isRunning = true),
                    error = null
                )
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    exportDatabaseBackup(uri)
                }
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        backupProgress = BackupProgress(
                            percent = 100,
                            message = "Database backup saved.",
                            isRunning = false
                        )
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        backupProgress = BackupProgress(0, "Backup failed.", isRunning = false),
                        error = error.message ?: "The database backup could not be created."
                    )
                }
            }
        }
    }

    /**
     * Restores the database from uri and shows the returned collections, clearing the selection,
     * items, episodes and editing. A TrialLimitException leaves error null and is shown through
     * showError as a trial notice; other failures set error.
     */
    fun importLocalBackup(uri: Uri) {
        // A restore is only possible in local mode and while no other transfer is running.
        if (
            storageMode != StorageMode.LOCAL ||
                _uiState.value.backupProgress?.isRunning == true ||
                _uiState.value.shareProgress?.isRunning == true ||
                _uiState.value.nearbyTransfer.isActive
        ) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    backupProgress =
                        BackupProgress(
                            0,
                            "Reading backup…",
                            isRunning = true
                        ),
                    error = null
                )
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    importDatabase(uri)
                }
            }
                .onSuccess { collections ->
                    _uiState.update {
                        it.copy(
                            backupProgress =
                                BackupProgress(
                                    100,
                                    "Database restored. Open a collection to continue.",
                                    isRunning = false
                                ),
                            collections = collections.sortedForCollectionMenu(),
                            selectedCollection = null,
                            selectedItem = null,
                            items = emptyList(),
                            episodes = emptyList(),
                            isEditing = false,
                            error = null
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        it.copy(
                            backupProgress =
                                BackupProgress(
                                    0,
                                    "Restore failed.",
                                    isRunning = false
                                ),
                            error =
                                if (exception is TrialLimitException) {
                                    null
                                } else {
                                    exception.message ?: "The database backup could not be restored."
                                }
                        )
                    }
                    if (exception is TrialLimitException) showError(exception)
                }
        }
    }

    /**
     * Shows the trial notice instead of the settings screen; showCollectionServiceSettings does
     * the same.
     */
    fun showKodiSettings() {
        showTrialRestriction("Kodi settings")
    }

    fun showGcdSettings() {
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                screen = AppScreen.GCD_SETTINGS,
                isLoading = false,
                error = null
            )
        }
    }

    /**
     * Each GCD change copies the settings held in state, saves them, then shows them, so provider
     * and session changes keep each other's values.
     */
    fun saveGcdSession(sessionCookie: String) {
        val settings = _uiState.value.gcdSettings.copy(sessionCookie = sessionCookie)
        settingsStore.saveGcdSettings(settings)
        _uiState.update {
            it.copy(
                gcdSettings = settings,
                error = null
            )
        }
    }

    fun saveComicLookupProvider(provider: ComicLookupProvider) {
        val settings = _uiState.value.gcdSettings.copy(provider = provider)
        settingsStore.saveGcdSettings(settings)
        _uiState.update {
            it.copy(
                gcdSettings = settings,
                error = null
            )
        }
    }

    fun disconnectGcdAccount() {
        val settings = _uiState.value.gcdSettings.copy(sessionCookie = "")
        settingsStore.saveGcdSettings(settings)
        _uiState.update {
            it.copy(
                gcdSettings = settings,
                error = null
            )
        }
    }

    /**
     * The state takes the language reloaded from settingsStore rather than the code passed in, so
     * it shows what the store holds; saveMovieLookupSettings does the same.
     */
    fun saveBookLanguage(code: String) {
        settingsStore.saveBookLanguage(code)
        _uiState.update {
            it.copy(
                bookLanguageCode = settingsStore.loadBookLanguage(),
                error = null
            )
        }
    }

    fun saveMovieLookupSettings(settings: MovieLookupSettings) {
        settingsStore.saveMovieLookupSettings(settings)
        _uiState.update {
            it.copy(
                movieLookupSettings = settingsStore.loadMovieLookupSettings(),
                error = null
            )
        }
    }

    fun showCollectionServiceSettings() {
        showTrialRestriction("Remote storage and Collection Data Service")
    }
    /**
     * Returns to the collection overview, dropping selection, items, episodes and any image draft;
     * if no collections are loaded, it refreshes them.
     */
    fun showHome() {
        if (confirmEditorNavigation(::showHome)) return
        requestJob?.cancel()
        imageJob?.cancel()
        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                selectedCollection = null,
                selectedItem = null,
                items = emptyList(),
                episodes = emptyList(),
                isEditing = false,
                screen = AppScreen.HOME,
                isLoading = false,
                isImageProcessing = false,
                preparedImage = null,
                error = null
            )
        }
        if (_uiState.value.collections.isEmpty()) refreshCollections()
    }


    /**
     * Handles back in a fixed order: a held editor navigation, notes (saved before leaving),
     * screens with fixed parents, Settings and Tools returning to a utility screen, an open edit,
     * settings subscreens, then item screens. Example: Settings opened from DETAILS with no edit
     * open records DETAILS, which is not in the set, so with a selected collection the final else
     * goes to ITEMS; opened from HOME with no collection, showHome runs.
     */
    fun navigateBack() {
        if (confirmEditorNavigation(::navigateBack)) return
        if (_uiState.value.screen == AppScreen.MY_NOTES) {
            saveLocalNotes(leaveScreen = true)
            return
        }
        when (_uiState.value.screen) {
            AppScreen.LIBRARY_SELECTION -> return
            AppScreen.HOME, AppScreen.ONBOARDING, AppScreen.OTHER_COLLECTIONS -> {
                showLibrarySelection()
                return
            }
            AppScreen.RECEIVED_COLLECTION -> {
                showOtherCollections()
                return
            }
            AppScreen.RECEIVED_DETAILS -> {
                _uiState.update {
                    it.copy(
                        screen = AppScreen.RECEIVED_COLLECTION,
                        receivedItem = null
                    )
                }
                return
            }
            AppScreen.SETTINGS, AppScreen.TOOLS -> {
                // Settings and Tools return directly only to these four screens. Any other return
                // screen falls through to the edit and collection handling below.
                if (utilityReturnScreen in setOf(
                        AppScreen.LIBRARY_SELECTION,
                        AppScreen.OTHER_COLLECTIONS,
                        AppScreen.RECEIVED_COLLECTION,
                        AppScreen.RECEIVED_DETAILS
                    )
                ) {
                    _uiState.update {
                        it.copy(
                            screen = utilityReturnScreen,
                            error = null
                        )
                    }
                    return
                }
            }
            else -> Unit
        }
        // An open edit is only cancelled; the screen stays where it is.
        if (_uiState.value.isEditing) {
            cancelEdit()
            return
        }
        when {
            _uiState.value.screen == AppScreen.KODI_SETTINGS ||
                _uiState.value.screen == AppScreen.COLLECTION_SERVICE_SETTINGS ||
                _uiState.value.screen == AppScreen.GCD_SETTINGS -> {
                _uiState.update {
                    it.copy(
                        screen = AppScreen.SETTINGS,
                        error = null
                    )
                }
            }
            _uiState.value.screen == AppScreen.KODI_IMPORT_PROGRESS ->
                _uiState.update {
                    it.copy(
                        screen = AppScreen.KODI_SETTINGS,
                        error = null
                    )
                }
            // Episodes go back to the details already in state without reloading them.
            _uiState.value.screen == AppScreen.EPISODES -> {
                requestJob?.cancel()
                _uiState.update {
                    it.copy(
                        screen = AppScreen.DETAILS,
                        isLoading = false,
                        error = null
                    )

                }
            }
            // Also covers any screen left without a selected collection.
            _uiState.value.screen == AppScreen.ITEMS || _uiState.value.selectedCollection == null -> showHome()
            else -> {
                requestJob?.cancel()
                imageJob?.cancel()
                _uiState.update {
                    it.copy(
                        selectedItem = null,
                        episodes = emptyList(),
                        isEditing = false,
                        screen = AppScreen.ITEMS,
                        isLoading = false,
                        isImageProcessing = false,
                        preparedImage = null,
                        error = null
                    )
                }
            }
        }
    }

    fun saveSettings(hostname: String, portText: String): String {
        return CollectionServiceUnavailableMessage
    }

    /**
     * REMOTE only shows the trial notice, and choosing the current mode just goes back. A real
     * change cancels every job tied to the old client before apiClient is replaced, so none of
     * them writes results from the old storage, then clears loaded data and reloads.
     */
    fun applyStorageMode(mode: StorageMode) {
        if (mode == StorageMode.REMOTE) {
            showTrialRestriction("Remote storage and Collection Data Service")
            return
        }
        if (mode == storageMode) {
            navigateBack()
            return
        }
        requestJob?.cancel()
        cacheSyncJob?.cancel()
        kodiImportJob?.cancel()
        pendingSyncJob?.cancel()
        storageMode = mode
        settingsStore.saveStorageMode(mode)
        apiClient = createDataClient(_uiState.value.settings)
        _uiState.update {
            it.copy(
                storageMode = mode,
                collections = emptyList(),
                selectedCollection = null,
                selectedItem = null,
                items = emptyList(),
                cacheSyncProgress = null,
                isLoading = false,
                error = null,
                pendingItemCount = 0,
                isSyncingPendingItems = false,
                pendingSyncError = null,
            )
        }
        refreshCollections()
    }

    fun saveKodiSettings(
        database: KodiDatabaseSettings,
        players: List<KodiRemotePlayer>,
    ): String = "Kodi settings are available in the full paid version."

    /**
     * Shows the trial notice and also returns the same text to the caller.
     */
    fun startKodiImport(database: KodiDatabaseSettings): String {
        showTrialRestriction("Kodi import")
        return "Kodi import is available in the full paid version."
    }

    /**
     * Stops any import job, clears its status and reloads the collections.
     */
    fun finishKodiImport() {
        kodiImportJob?.cancel()
        _uiState.update {
            it.copy(
                kodiImportStatus = null,
            )
        }
        refreshCollections()
    }

    fun playSelectedMovieOnKodi(playerId: String) {
        showTrialRestriction("Play on Kodi")
    }

    fun playEpisodeOnKodi(episode: SeriesEpisode, playerId: String) {
        showTrialRestriction("Play on Kodi")
    }

    /**
     * Repeats the work of the current screen after passing confirmEditorNavigation. Screens
     * without a load do nothing; DETAILS reloads requestedItem or goes back when none is set;
     * ADD_ITEM reloads the collection details; ITEMS reloads the items, or the collection list
     * when no collection is selected.
     */
    fun retry() {
        if (confirmEditorNavigation { retry() }) {
            return
        }
        when (_uiState.value.screen) {
            AppScreen.LIBRARY_SELECTION, AppScreen.SETTINGS, AppScreen.TOOLS, AppScreen.COLLECTION_SERVICE_SETTINGS,
            AppScreen.KODI_SETTINGS, AppScreen.KODI_IMPORT_PROGRESS, AppScreen.GCD_SETTINGS,
            -> Unit
            AppScreen.HOME, AppScreen.ONBOARDING -> refreshCollections()
            AppScreen.OTHER_COLLECTIONS -> refreshReceivedCollections()
            AppScreen.RECEIVED_COLLECTION, AppScreen.RECEIVED_DETAILS -> showOtherCollections()
            AppScreen.MY_NOTES -> openMyNotes()
            AppScreen.DETAILS -> {
                    val item = requestedItem
                    if (item != null) loadItem(item) else navigateBack()
                }
            AppScreen.EPISODES -> openEpisodes()
            AppScreen.ADD_COLLECTION -> navigateBack()
            AppScreen.ADD_ITEM -> {
                    val collection = _uiState.value.selectedCollection
                    if (collection == null) {
                        navigateBack()
                        return
                    }
                    requestJob?.cancel()
                    _uiState.update {
                        it.copy(
                            isLoading = true,
                            error = null,
                        )
                    }
                    requestJob = viewModelScope.launch { loadCollectionDetails(collection) }
                }
            AppScreen.ITEMS -> {
                val collection = _uiState.value.selectedCollection
                if (collection == null) {
                    refreshCollections()
                    return
                }
                requestJob?.cancel()
                _uiState.update {
                    it.copy(
                        isLoading = true,
                        error = null,
                    )
                }
                requestJob = viewModelScope.launch { loadItems(collection) }
            }
        }
    }

    /**
     * Fetches through the current apiClient; any failure gives null.
     */
    suspend fun loadImage(relativeUrl: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching { apiClient.getImage(relativeUrl) }.getOrNull()
    }

    private fun normalizeSettingsHost(value: String): String =
        value.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')

    // A host must not contain a path and is rejected when it holds exactly one ':'.
    private fun isSettingsHostValid(value: String): Boolean =
        !value.contains('/') && value.count { it == ':' } != 1

    /**
     * Loads the items of a collection in two steps. Cached details are shown first when the
     * collection is still selected, keeping the previous categories if the cache has none. Then
     * items and details are fetched one after the other and applied only if the collection is
     * still selected; the selection's itemCount becomes the number of rows fetched, while the
     * collections list keeps its count.
     */
    private suspend fun loadItems(collection: CollectionSummary) {
        val cachedCollection = withContext(Dispatchers.IO) {
            runCatching { apiClient.getCachedCollection(collection.id) }.getOrNull()
        }
        if (cachedCollection != null &&
            _uiState.value.selectedCollection?.id == collection.id
        ) {
            _uiState.update {
                it.copy(
                    collectionDetails = cachedCollection,
                    selectedCollectionCategories = cachedCollection.categories.ifEmpty {
                        it.selectedCollectionCategories
                    }
                )
            }
        }
        runCatching {
            withContext(Dispatchers.IO) {
                val items = apiClient.getItems(collection.id)
                val details = apiClient.getCollection(collection.id)
                items to details
            }
        }.onSuccess { (items, details) ->
            if (_uiState.value.selectedCollection?.id == collection.id) {
                _uiState.update {
                    it.copy(
                        items = items,
                        isLoading = false,
                        error = null,
                        collectionDetails = details,
                        selectedCollectionCategories = details.categories,
                        selectedCollection = collection.copy(itemCount = items.size),
                        connectionStatus = currentConnectionStatus()
                    )
                }
            }
        }.onFailure(::showError)
    }

    /**
     * Applied only while the add-item screen still shows the same collection, so a late result
     * cannot change another screen.
     */
    private suspend fun loadCollectionDetails(collection: CollectionSummary) {
        runCatching {
            withContext(Dispatchers.IO) { apiClient.getCollection(collection.id) }
        }.onSuccess { details ->
            if (_uiState.value.selectedCollection?.id == collection.id &&
                _uiState.value.screen == AppScreen.ADD_ITEM
            ) {
                _uiState.update {
                    it.copy(
                        collectionDetails = details,
                        isLoading = false,
                        error = null,
                        connectionStatus = currentConnectionStatus()
                    )
                }
            }
        }.onFailure(::showError)
    }

    /**
     * Central error sink. CancellationException is ignored, so cancelled jobs show nothing. Both
     * branches stop loading, saving and syncing; a TrialLimitException sets
     * trialRestrictionMessage and leaves error and connection status alone, while any other error
     * sets error and refreshes the status.
     */
    fun showError(error: Throwable) {
        if (error is CancellationException) return
        _uiState.update { state ->
            if (error is TrialLimitException) {
                state.copy(
                    isLoading = false,
                    isSaving = false,
                    isSyncingPendingItems = false,
                    trialRestrictionMessage = error.message
                )
            } else {
                state.copy(
                    isLoading = false,
                    isSaving = false,
                    isSyncingPendingItems = false,
                    connectionStatus = currentConnectionStatus(),
                    error = error.message ?: "The service could not be reached."
                )
            }
        }
    }

    /**
     * Only CONNECTED or OFFLINE; CONNECTING is set directly by refreshCollections.
     */
    fun currentConnectionStatus(): ServiceConnectionStatus {
        return if (apiClient.isConnected) {
            ServiceConnectionStatus.CONNECTED
        } else {
            ServiceConnectionStatus.OFFLINE
        }
    }

    /**
     * Every client built here shares the same cache, local store and offline item store; only the
     * server settings differ.
     */
    private fun createDataClient(settings: ServerSettings): CollectionApiClient {
        return CollectionApiClient(
            settings = settings,
            persistentCache = collectionCache,
            localStore = localCollectionStore,
            offlineItems = offlineItems
        )
    }

    /**
     * Going to the background on My Notes saves without leaving the screen; coming back starts the
     * pending sync.
     */
    fun setAppActive(active: Boolean) {
        appActive = active
        if (!active && _uiState.value.screen == AppScreen.MY_NOTES) {
            saveLocalNotes(leaveScreen = false)
        }
        if (active) {
            startPendingSync()
        }
    }

    fun dismissPendingSyncError() {
        _uiState.update {
            it.copy(
                pendingSyncError = null
            )
        }
    }

    /**
     * Asks the current client to retry pending items and shows a failure as pendingSyncError. On
     * success the error is dismissed and the sync restarted only if apiClient is still the client
     * captured at the start.
     */
    fun retryPendingSync() {
        viewModelScope.launch {
            val client = apiClient
            try {
                withContext(Dispatchers.IO) {
                    retryPendingItems(client)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        pendingSyncError = error.message
                    )
                }
                return@launch
            }
            // Only continue if the client was not replaced while the sync was running.
            if (apiClient === client) {
                dismissPendingSyncError()
                startPendingSync()
            }
        }
    }

    /**
     * Runs a loop that uploads pending items while the app is active in remote mode with the same
     * client. A call while pendingSyncJob is active returns, so calls do not stack loops.
     */
    private fun startPendingSync() {
        if (!appActive || storageMode != StorageMode.REMOTE) return
        if (pendingSyncJob?.isActive == true) return
        val syncApi = apiClient
        pendingSyncJob = viewModelScope.launch {
            try {
                // Keeps synchronizing while the app is active and the same remote client is in use.
                while (appActive && syncApi === apiClient && storageMode == StorageMode.REMOTE) {
                    val synchronizedItems = mutableListOf<Pair<String, CollectionItemDetails>>()
                    val syncErrors = mutableListOf<String>()
                    val pending = withContext(Dispatchers.IO) { loadPendingItems(syncApi) }
                    // After each suspension the loop checks that apiClient was not replaced,
                    // because the results would belong to the old storage.
                    if (syncApi !== apiClient) break
                    _uiState.update { it.copy(pendingItemCount = pending.size) }
                    // Items with an error are left out, and the loop ends when none is left
                    // without one. Example: three pending items, all with errors, show a count of
                    // 3 and the loop stops.
                    if (pending.none { it.error == null }) break
                    // Postpone the upload while the user is adding, editing or saving an item.
                    if (_uiState.value.screen == AppScreen.ADD_ITEM || _uiState.value.isEditing || _uiState.value.isSaving) {
                        delay(2_000)
                        continue
                    }
                    _uiState.update { it.copy(isSyncingPendingItems = true) }
                    // syncPendingResults fills synchronizedItems with pairs of old id and saved
                    // details, and syncErrors with messages.
                    val result = runCatching {
                        withContext(Dispatchers.IO) {
                            syncPendingResults(syncApi, synchronizedItems, syncErrors, this@CollectionViewModel)
                        }
                    }
                    val remaining = withContext(Dispatchers.IO) { loadPendingItems(syncApi) }
                    if (syncApi !== apiClient) break
                    // Each synchronized item replaces its old id everywhere it is held:
                    // requestedItem, the navigation rows, list rows, the new-item marker and the
                    // selected item. distinctBy keeps the first row per id, so if the saved item
                    // was already listed under its new id, only one row remains.
                    synchronizedItems.forEach { (itemId, details) ->
                        val synchronized = itemSummary(details)
                        if (requestedItem?.id == itemId) {
                            requestedItem = synchronized
                        }
                        detailNavigationItems = detailNavigationItems.map {
                            if (it.id == itemId) synchronized else it
                        }
                        _uiState.update { state ->
                            state.copy(
                                items = state.items
                                    .map { if (it.id == itemId) synchronized else it }
                                    .distinctBy { it.id },
                                newItemToShowId = if (state.newItemToShowId == itemId) details.id else state.newItemToShowId,
                                selectedItem = if (state.selectedItem?.id == itemId) details else state.selectedItem,
                            )
                        }
                    }
                    _uiState.update {
                        it.copy(
                            pendingItemCount = remaining.size,
                            connectionStatus = currentConnectionStatus(),
                            isSyncingPendingItems = false,
                            pendingSyncError = syncErrors.firstOrNull() ?: it.pendingSyncError,
                        )
                    }
                    val failure = result.exceptionOrNull()
                    if (failure != null) {
                        if (failure is CancellationException) throw failure
                        // A failure while the client is connected, or any non-IO failure, stops
                        // the loop with an error. An IOException while disconnected lets it go on,
                        // and it tries again after 20 seconds if syncable items remain.
                        if (syncApi.isConnected || failure !is IOException) {
                            _uiState.update {
                                it.copy(pendingSyncError = failure.message ?: "Pending items could not be synchronized.")
                            }
                            return@launch
                        }
                    }
                    if (remaining.none { it.error == null }) break
                    delay(20_000)
                }
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: Exception) {
                // Errors after the client was replaced are not shown, as they concern the old
                // storage.
                if (syncApi === apiClient) {
                    _uiState.update { it.copy(pendingSyncError = caught.message) }
                }
            } finally {
                if (syncApi === apiClient) {
                    _uiState.update { it.copy(isSyncingPendingItems = false) }
                }
            }
        }
    }

    fun dismissTrialRestriction() {
        _uiState.update { it.copy(trialRestrictionMessage = null) }
    }

    private fun showTrialRestriction(feature: String) {
        _uiState.update { it.copy(trialRestrictionMessage = "$feature is available in the full paid version.") }
    }

    /**
     * Keeps one cache sync running, replaced by each call; runCacheSync receives the full,
     * unsorted collection list.
     */
    private fun startCacheSync(list: List<CollectionSummary>) {
        cacheSyncJob?.cancel()
        cacheSyncJob = viewModelScope.launch {
            runCacheSync(list)
        }
    }

    /**
     * Tapping the selected item deselects it and sets suppressAutomaticItemSelection; tapping
     * another item clears that flag and opens it through openItem, with the loaded items as
     * navigation rows.
     */
    fun toggleItemSelection(itemId: String) {
        if (confirmEditorNavigation { toggleItemSelection(itemId) }) return
        val state = _uiState.value
        if (state.selectedItem?.id == itemId) {
            // A deselected item stays deselected: the list does not pick one on its own again.
            requestJob?.cancel()
            requestedItem = null
            _uiState.update {
                it.copy(selectedItem = null, suppressAutomaticItemSelection = true, screen = AppScreen.ITEMS)
            }
            return
        }
        val item = state.items.firstOrNull { it.id == itemId } ?: return
        _uiState.update { it.copy(suppressAutomaticItemSelection = false) }
        openItem(item)
    }

    /**
     * Adds an owned placeholder for a missing comic issue: the series title, the issue number as
     * the "Issue number" custom value, and the year as text or an empty string when unknown, saved
     * without an image. On success the row is appended, the count updated as in saveNewItem, and
     * the missing row removed.
     */
    fun addPlaceholderOwned(issue: MissingComicIssueListItem) {
        val collection = _uiState.value.selectedCollection ?: return
        if (_uiState.value.isSaving || issue.libraryKey != currentComicLibraryKey()) return
        // The placeholder holds what the missing issue knows: its series, number and year.
        val placeholder = NewCollectionItem(
            title = issue.seriesTitle,
            year = issue.year?.toString().orEmpty(),
            customValues = mapOf("Issue number" to issue.issueNumber.toString()),
        )
        // isSaving is set without cancelling requestJob; the save runs in its own coroutine that
        // no Job field holds.
        _uiState.update { it.copy(isSaving = true, error = null) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { saveNewItemRemotely(collection, placeholder, null) }
            }.onSuccess { savedItem ->
                val newItems = _uiState.value.items + itemSummary(savedItem)
                val updatedCollection = collection.copy(itemCount = newItems.size)
                _uiState.update { state ->
                    state.copy(
                        isSaving = false,
                        collections = state.collections.map { if (it.id == updatedCollection.id) updatedCollection else it },
                        selectedCollection = updatedCollection,
                        items = newItems,
                        // Matched by series and number, as the row may have been marked bought since.
                        missingComicIssues = state.missingComicIssues.filterNot {
                            it.libraryKey == issue.libraryKey && it.issueNumber == issue.issueNumber &&
                                comicSeriesKey(it.seriesTitle) == comicSeriesKey(issue.seriesTitle)
                        },
                        connectionStatus = currentConnectionStatus(),
                    )
                }
                startPendingSync()
            }.onFailure(::showError)
        }
    }

    /**
     * Decodes a received image with decodePosterBitmap; a load failure gives null.
     */
    suspend fun loadPicture(transferId: String, url: String): ImageBitmap? =
        loadReceivedImage(transferId, url)?.let(::decodePosterBitmap)
}
