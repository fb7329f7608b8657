package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.ComicLookupProvider
import com.collections.mobile.data.MovieLookupSettings
import com.collections.mobile.data.SettingsStore
import com.collections.mobile.data.StorageMode
import com.collections.mobile.data.TrialLimitException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private const val CollectionServiceUnavailableMessage =
    "Collection Data Service is available in the full paid version."

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore(application)
    private var storageMode = settingsStore.storageMode
    private val _uiState = MutableStateFlow(CollectionUiState())
    private var requestJob: Job? = null
    private var imageJob: Job? = null
    private var missingComicIssuesJob: Job? = null
    private var utilityReturnScreen: AppScreen? = null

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
            // Setting isRunning before the IO work starts also makes the guard above reject a
            // second import while this one runs.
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
                // The import runs on the IO dispatcher. Anything it throws is caught by
                // runCatching and ends in onFailure.
                withContext(Dispatchers.IO) {
                    localStore.importDatabase(requireContext(), uri)
                }
            }
                .onSuccess { collections ->
                    _uiState.update {
                        // The restored database replaces what was open, so every selection, loaded
                        // list and the edit mode are cleared, and the user must reopen a
                        // collection.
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
                            filteredItems = emptyList(),
                            itemDetails = null,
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
                                    // Trial-limit failures leave error null here and go to
                                    // showError after this update instead. Any other failure puts
                                    // its message, or the fallback text, straight into error.
                                    null
                                } else {
                                    exception.message ?: "The database backup could not be restored."
                                }
                        )
                    }
                    // This runs after the state update, so backupProgress already reads "Restore
                    // failed." when showError is called.
                    if (exception is TrialLimitException) showError(exception)
                }
        }
    }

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

    fun saveGcdSession(sessionCookie: String) {
        // Built from the current gcdSettings, so the provider is kept. The store is written before
        // the UI state changes.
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
        // Disconnecting only empties the session cookie. The chosen provider stays.
        val settings = _uiState.value.gcdSettings.copy(sessionCookie = "")
        settingsStore.saveGcdSettings(settings)
        _uiState.update {
            it.copy(
                gcdSettings = settings,
                error = null
            )
        }
    }

    fun saveBookLanguage(code: String) {
        settingsStore.saveBookLanguage(code)
        _uiState.update {
            it.copy(
                bookLanguage = settingsStore.loadBookLanguage(),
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
    fun showHome() {
        // When confirmEditorNavigation returns true, navigation stops here. showHome is handed
        // over so it can be run again later.
        if (confirmEditorNavigation(::showHome)) return
        // All three jobs are cancelled before the state is cleared.
        requestJob?.cancel()
        imageJob?.cancel()
        missingComicIssuesJob?.cancel()
        _uiState.update {
            it.copy(
                selectedCollection = null,
                selectedItem = null,
                items = emptyList(),
                filteredItems = emptyList(),
                itemDetails = null,
                episodes = emptyList(),
                isEditing = false,
                screen = AppScreen.HOME,
                isLoading = false,
                isLoadingDetails = false,
                isLoadingEpisodes = false,
                isLoadingImage = false,
                isSearching = false,
                currentImage = null,
                isLookupRunning = false,
                isLookupDialogOpen = false,
                lookupResults = emptyList(),
                lookupQuery = null,
                error = null
            )
        }
        // Collections are reloaded only when none are held. A list that is already loaded is
        // reused.
        if (_uiState.value.collections.isEmpty()) refreshCollections()
    }


    fun navigateBack() {
        if (confirmEditorNavigation(::navigateBack)) return
        // My Notes is checked first. Leaving goes through saveLocalNotes, which is told to leave
        // the screen.
        if (_uiState.value.screen == AppScreen.MY_NOTES) {
            saveLocalNotes(leaveScreen = true)
            return
        }
        when (_uiState.value.screen) {
            // Library selection is the root screen, so back does nothing there.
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
                        selectedReceivedItem = null
                    )
                }
                return
            }
            AppScreen.SETTINGS, AppScreen.TOOLS -> {
                // Settings and Tools return directly only to these four screens. Any other return
                // screen falls through to the edit and collection handling below. The !! cannot
                // fail, because null is not in the set.
                if (utilityReturnScreen in setOf(
                        AppScreen.LIBRARY_SELECTION,
                        AppScreen.OTHER_COLLECTIONS,
                        AppScreen.RECEIVED_COLLECTION,
                        AppScreen.RECEIVED_DETAILS
                    )
                ) {
                    _uiState.update {
                        it.copy(
                            screen = utilityReturnScreen!!,
                            error = null
                        )
                    }
                    return
                }
            }
            else -> Unit
        }
        // An open editor consumes the back press before any collection screen changes.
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
            // Back from import progress returns to the Kodi settings screen.
            _uiState.value.screen == AppScreen.KODI_IMPORT_PROGRESS ->
                _uiState.update {
                    it.copy(
                        screen = AppScreen.KODI_SETTINGS,
                        error = null
                    )
                }
            // Back from episodes keeps the loaded details and cancels only the request job.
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
            // The item list, or any screen without a selected collection, goes back to home.
            _uiState.value.screen == AppScreen.ITEMS || _uiState.value.selectedCollection == null -> showHome()
            else -> {
                requestJob?.cancel()
                imageJob?.cancel()
                _uiState.update {
                    it.copy(
                        selectedItem = null,
                        itemDetails = null,
                        episodes = emptyList(),
                        isEditing = false,
                        screen = AppScreen.ITEMS,
                        isLoading = false,
                        isLoadingDetails = false,
                        isLoadingEpisodes = false,
                        isLoadingImage = false,
                        isSearching = false,
                        currentImage = null,
                        isImageViewerOpen = false,
                        activeEpisodeSeason = null,
                        error = null
                    )
                }
            }
        }
    }

    fun saveSettings(hostname: String, portText: String): String {
        return CollectionServiceUnavailableMessage
    }

}
