package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.AppearanceSettings
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.SeriesEpisode
import com.collections.mobile.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state for browsing collections, filtering media and marking items watched; every change
 * goes through _uiState so observers only ever see whole snapshots.
 */
class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore(application)
    private val apiClient = CollectionApiClient()
    private val demoData = DemoData

    /**
     * Appearance is read from the settings store while the view model is being built, so the first
     * emitted state already has the saved theme.
     */
    private val _uiState = MutableStateFlow(
        CollectionUiState(
            search = SearchFilters(
                selectedDayBuckets = emptySet(),
                minimumRating = 0,
                selectedMediaKind = MediaKindFilter.ALL,
            ),
            appearance = settingsStore.loadAppearance(),
        ),
    )
    val uiState: StateFlow<CollectionUiState> = _uiState.asStateFlow()

    /**
     * Holds one request at a time; starting a new screen or reload cancels the previous one so a
     * late result cannot overwrite newer state.
     */
    private var requestJob: Job? = null
    /**
     * Screen to go back to when a utility screen is closed; it is captured before the screen
     * switches.
     */
    private var utilityReturnScreen: AppScreen = AppScreen.MOVIE_LIST
    /**
     * Navigation deferred behind the unsaved-editor dialog; a newer request replaces an older one.
     */
    private var pendingEditorAction: (() -> Unit)? = null

    private var userEditedPosterUrl = false

    init {
        applyDemoData()
    }

    fun updateMediaType(value: MediaType) {
        if (!confirmEditorNavigation { updateMediaType(value) }) return
        _uiState.update { it.copy(mediaType = value, errorMessage = null, movieRequiresDataException = null, seriesRequiresDataException = null, infoMessage = null) }
    }

    fun updateMediaKind(value: MediaKindFilter) {
        _uiState.update { it.copy(search = it.search.copy(mediaKind = value), errorMessage = null) }
    }

    fun updateMinimumRating(value: Int) {
        // Search rating is kept in 0..5; for example, 7 becomes 5 and -1 becomes 0.
        _uiState.update { it.copy(search = it.search.copy(minimumRating = value.coerceIn(0, 5)), errorMessage = null) }
    }

    fun toggleDayBucket(bucket: DayBucket) {
        _uiState.update {
            val selected = it.search.selectedDayBuckets.toMutableSet()
            // Set.add returns false when the bucket is already there, so a second tap removes it.
            if (!selected.add(bucket)) selected.remove(bucket)
            it.copy(search = it.search.copy(selectedDayBuckets = selected), errorMessage = null)
        }
    }

    fun clearDayBuckets() {
        _uiState.update {
            it.copy(search = it.search.copy(selectedDayBuckets = emptySet()), errorMessage = null)
        }
    }

    fun updateGenreFilter(value: GenreFilterMode) {
        // Only MATCH_GENRES_ANY means match any genre; every other mode matches all selected
        // genres.
        val mode = if (value == GenreFilterMode.MATCH_GENRES_ANY) {
            com.collections.mobile.data.GenreMatchMode.ANY
        } else {
            com.collections.mobile.data.GenreMatchMode.ALL
        }
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = it.movieFilters.copy(
                    sortBy = value,
                    genreMatchMode = mode,
                ),
            )
                .copy(errorMessage = null)
        }
    }

    fun updateQuery(value: String) {
        _uiState.update { it.copy(query = value, errorMessage = null) }
    }

    fun updateTargetCount(value: Int) {
        // Target count stays in 1..100, so zero or negative input still asks for one item.
        _uiState.update { it.copy(targetCount = value.coerceIn(1, 100), errorMessage = null) }
    }

    fun updateTitle(value: String) {
        _uiState.update { it.copy(title = value, errorMessage = null) }
    }

    /**
     * Returns true only when the exit dialog was opened and the action was stored; callers must
     * then stop. It returns false when the editor has no pending edits (no import preview and no
     * transient item) or leaving is not allowed.
     */
    private fun confirmEditorNavigation(action: () -> Unit): Boolean {
        val state = _uiState.value
        val editorDirty = state.importPreviewTargetId != null || state.selectedItem?.isTransient == true
        if (!state.canLeaveEditor || !editorDirty) return false
        pendingEditorAction = action
        _uiState.update { it.copy(isEditorExitDialogOpen = true) }
        return true
    }

    fun updateCollectionTitle(value: String) {
        _uiState.update { it.copy(collectionTitle = value, errorMessage = null) }
    }

    fun updateMovieSortBy(value: GenreFilterMode) {
        val mode = if (value == GenreFilterMode.MATCH_GENRES_ANY) {
            com.collections.mobile.data.GenreMatchMode.ANY
        } else {
            com.collections.mobile.data.GenreMatchMode.ALL
        }
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = it.movieFilters.copy(
                    sortBy = value,
                    genreMatchMode = mode,
                ),
            ).copy(errorMessage = null)
        }
    }

    /**
     * Movie filter rating uses a 0..100 scale, unlike the 0..5 search rating.
     */
    fun updateMovieMinimumRating(value: Int) {
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = it.movieFilters.copy(minimumRating = value.coerceIn(0, 100)),
            ).copy(errorMessage = null)
        }
    }

    fun updateMovieHideNotSeen(value: Boolean) {
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = it.movieFilters.copy(hideNotSeen = value),
            ).copy(errorMessage = null)
        }
    }

    fun updateMovieHideFuture(value: Boolean) {
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = it.movieFilters.copy(hideFuture = value),
            ).copy(errorMessage = null)
        }
    }

    fun clearMovieFilterValues() {
        // Defaults come from a fresh state, with saveForHome forced off and the selected genres
        // cleared.
        val defaults = CollectionUiState().movieFilters.copy(saveForHome = false)
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = defaults,
                clearMovieGenres = true,
            ).copy(errorMessage = null)
        }
    }

    fun updateMediaModalFilterHandlersEnabled(value: Boolean) {
        _uiState.update { it.copy(isMediaModalFilterHandlersEnabled = value) }
    }

    fun showMovieFilterSheet() {
        _uiState.update { it.copy(movieFilterSheet = CollectionMediaFilterSheet.BROWSE) }
    }

    fun showMovieGenreSheet() {
        _uiState.update { it.copy(movieFilterSheet = CollectionMediaFilterSheet.GENRES) }
    }

    fun closeMovieFilterSheet() {
        _uiState.update { it.copy(movieFilterSheet = null) }
    }

    fun toggleMovieGenre(value: String) {
        _uiState.update {
            val updated = it.movieFilters.selectedGenres.toMutableSet()
            if (!updated.add(value)) updated.remove(value)
            it.updateMovieFilters(movieFilters = it.movieFilters.copy(selectedGenres = updated)).copy(errorMessage = null)
        }
    }

    fun updateMovieSettingsSaveForHome(value: Boolean) {
        _uiState.update {
            it.updateMovieFilters(
                movieFilters = it.movieFilters.copy(saveForHome = value),
                selectedGenres = it.movieFilters.selectedGenres,
            ).copy(errorMessage = null)
        }
    }

    fun cycleEpisodeWatchFilter() {
        _uiState.update {
            val nextFilter = it.episodeWatchFilter.next()
            it.copy(
                episodeWatchFilter = nextFilter,
                infoMessage = "Showing ${nextFilter.label.lowercase()} episode${if (nextFilter == EpisodeWatchFilter.ALL) "s" else ""}.",
                errorMessage = null,
            )
        }
    }

    fun cycleEpisodeNumberSort() {
        _uiState.update {
            val nextSort = it.episodeNumberSort.next()
            it.copy(
                episodeNumberSort = nextSort,
                infoMessage = "Ordering by ${nextSort.label.lowercase()}.",
                errorMessage = null,
            )
        }
    }

    fun showActiveEpisodeFilterToast() {
        _uiState.update {
            it.copy(
                activeEpisodeFilterToast = episodeFilterToastText(
                    episodeWatchFilter = it.episodeWatchFilter,
                    episodeNumberSort = it.episodeNumberSort,
                ),
            )
        }
    }

    fun clearActiveEpisodeFilterToast() {
        _uiState.update { it.copy(activeEpisodeFilterToast = null) }
    }

    fun setSelectedMovieWatched(isWatched: Boolean) {
        val state = _uiState.value
        val collection = state.selectedCollection ?: return
        val item = state.selectedItem ?: return
        // Both the stored status and the client must report a connection; otherwise nothing is
        // changed locally.
        if (state.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected()) {
            _uiState.update { it.copy(errorMessage = "Connect to the collection service to change watched state.") }
            return
        }
        // Captured before the local update so a failed request can restore it.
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
        // The network call runs on the IO dispatcher; state updates happen back in viewModelScope.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiClient.setItemWatched(collection, item, isWatched)
                }
            }.onSuccess { updated ->
                _uiState.update { current ->
                    current.copy(
                        items = current.items.map { summary ->
                            if (summary.id == item.id) summary.copy(isWatched = updated.isWatched) else summary
                        },
                        selectedItem = updated,
                        errorMessage = null,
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
                // The error is reported after the rollback, so the list already shows the restored
                // state.
                showError(error)
            }
        }
    }

    fun setEpisodeWatched(episode: SeriesEpisode, isWatched: Boolean) {
        val state = _uiState.value
        val collection = state.selectedCollection ?: return
        val item = state.selectedItem ?: return
        if (state.connectionStatus != ServiceConnectionStatus.CONNECTED || !apiClient.isConnected()) {
            _uiState.update { it.copy(errorMessage = "Connect to the collection service to change watched state.") }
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
        // On success the server's episode replaces the local entry; on failure the entry goes back
        // to the watched state the caller passed in.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiClient.setEpisodeWatched(collection, item, episode, isWatched)
                }
            }.onSuccess { updated ->
                _uiState.update { current ->
                    current.copy(
                        episodes = current.episodes.map { entry ->
                            if (entry.id == updated.id) updated else entry
                        },
                        errorMessage = null,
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

    fun showSettings() {
        if (confirmEditorNavigation { showSettings() }) return
        // Recorded before the screen changes to SETTINGS so closeAppScreen can return here.
        utilityReturnScreen = _uiState.value.screen
        // Cancelling here stops a pending load from finishing after the list has been left.
        requestJob?.cancel()
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = null,
                isBrowseMenuOpen = false,
                isCreateCollectionDialogOpen = false,
                activeItemList = null,
                selectedItem = null,
                itemError = null,
                screen = AppScreen.SETTINGS,
            )
        }
    }

    fun saveAppearance(settings: AppearanceSettings) {
        // The setting is persisted before the state updates, so the stored value and the displayed
        // value agree.
        settingsStore.saveAppearance(settings)
        _uiState.update { it.copy(appearance = settings) }
    }

    fun selectBrowseTab(tab: CollectionBrowseTab) {
        // The menu always closes; the tab is only replaced when it differs.
        _uiState.update {
            if (it.selectedBrowseTab == tab) {
                it.copy(isBrowseMenuOpen = false)
            } else {
                it.copy(selectedBrowseTab = tab, isBrowseMenuOpen = false)
            }
        }
        // Only the movie and series tabs have a list to load.
        if (tab != CollectionBrowseTab.MOVIES && tab != CollectionBrowseTab.SERIES) return
        val targetScreen = if (tab == CollectionBrowseTab.MOVIES) AppScreen.MOVIE_LIST else AppScreen.SERIES_LIST
        val state = _uiState.value
        // A collection that is not a movie collection, or no collection at all, counts as a change
        // when the movie tab is picked.
        val sectionMediaTypeChanged = (state.selectedCollection?.mediaType == MediaType.MOVIE) != (tab == CollectionBrowseTab.MOVIES)
        // A ready section is shown without reloading: it needs the same media type, no load in
        // progress, no error and no data exception for that list.
        val sectionReady = state.selectedCollection != null &&
            !sectionMediaTypeChanged &&
            !state.isLoading &&
            state.errorMessage == null &&
            ((targetScreen == AppScreen.MOVIE_LIST && state.requiresMovieDataException == null) ||
                (targetScreen == AppScreen.SERIES_LIST && state.requiresSeriesDataException == null))
        if (sectionReady) {
            _uiState.update { it.copy(selectedBrowseTab = tab, isBrowseMenuOpen = false, collectionItemsLoadError = null) }
            return
        }
        // Without a connection, or while a data exception is pending, only a screen transition is
        // requested instead of a load.
        if (state.connectionStatus != ServiceConnectionStatus.CONNECTED || state.movieRequiresDataException != null || state.seriesRequiresDataException != null) {
            requestAppScreenTransition(targetScreen = targetScreen)
            return
        }
        showCollectionSection(
            tab = tab,
            status = SavedCollectionStatus.SEEN,
            showLoadingTransition = true,
            targetScreen = targetScreen,
        )
    }

    fun showBrowseTabList(tab: CollectionBrowseTab) {
        val screen = if (tab == CollectionBrowseTab.MOVIES) AppScreen.MOVIE_LIST else AppScreen.SERIES_LIST
        val state = _uiState.value
        // Returns early when this list is already showing with nothing over it, so the selected
        // item is kept.
        if (state.screen == screen &&
            state.selectedBrowseTab == tab &&
            state.activeItemList == null &&
            !state.isSettingsOpen &&
            !state.isCreateCollectionDialogOpen
        ) {
            return
        }
        _uiState.update {
            it.copy(
                screen = screen,
                selectedBrowseTab = tab,
                activeItemList = null,
                isSettingsOpen = false,
                isCreateCollectionDialogOpen = false,
                selectedItem = null,
                itemError = null,
                isBrowseMenuOpen = false,
            )
        }
    }

    fun closeAppScreen() {
        if (confirmEditorNavigation { closeAppScreen() }) return
        _uiState.update {
            // With nothing open the state is returned unchanged, and the screen is not reset to
            // utilityReturnScreen.
            if (!it.isSettingsOpen && !it.isCreateCollectionDialogOpen && it.activeItemList == null) return@update it
            it.copy(
                isSettingsOpen = false,
                isCreateCollectionDialogOpen = false,
                activeItemList = null,
                screen = utilityReturnScreen,
                isBrowseMenuOpen = false,
                errorMessage = null,
            )
        }
    }

    /**
     * Null when the client holds no token.
     */
    fun collectionPickerToken(): String? = apiClient.currentToken()

    fun openDemo() {
        requestAppScreenTransition(targetScreen = AppScreen.MOVIE_LIST)
    }

    fun showAddMedia() {
        if (confirmEditorNavigation { showAddMedia() }) return
        requestAppScreenTransition(targetScreen = AppScreen.MOVIE_LIST, addMediaRequest = true)
    }

    fun showSeenMovies() {
        showCollectionSection(
            tab = CollectionBrowseTab.MOVIES,
            status = SavedCollectionStatus.SEEN,
            showLoadingTransition = true,
            targetScreen = AppScreen.MOVIE_LIST,
        )
    }

    fun showWatchlist() {
        showCollectionSection(
            tab = CollectionBrowseTab.MOVIES,
            status = SavedCollectionStatus.TO_WATCH,
            showLoadingTransition = true,
            targetScreen = AppScreen.MOVIE_LIST,
        )
    }

    fun showSeenSeries() {
        showCollectionSection(
            tab = CollectionBrowseTab.SERIES,
            status = SavedCollectionStatus.SEEN,
            showLoadingTransition = true,
            targetScreen = AppScreen.SERIES_LIST,
        )
    }

    fun loadCollections() {
        // Any running request is cancelled even when no reload follows because the client is
        // disconnected.
        requestJob?.cancel()
        if (apiClient.isConnected()) {
            requestSavedCollections()
        }
    }

}
