package com.collections.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.KodiDatabaseSettings
import com.collections.mobile.data.KodiRemotePlayer
import com.collections.mobile.data.SeriesEpisode
import com.collections.mobile.data.SettingsStore
import com.collections.mobile.data.StorageMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore(application)
    private var storageMode = settingsStore.load().storageMode
    private var apiClient: CollectionApiClient = createDataClient(settingsStore.load())

    private var requestJob: Job? = null
    private var cacheSyncJob: Job? = null
    private var kodiImportJob: Job? = null
    private var pendingSyncJob: Job? = null
    private var requestedItem: CollectionItemSummary? = null

    private val _uiState = MutableStateFlow(
        CollectionUiState(
            screen = AppScreen.HOME,
            settings = settingsStore.load(),
            storageMode = storageMode,
            kodiSettings = settingsStore.loadKodiSettings(),
            kodiRemotePlayers = settingsStore.loadKodiRemotePlayers(),
        ),
    )

    fun applyStorageMode(mode: StorageMode) {
        // REMOTE is never applied here: the restriction is shown and storageMode, the saved mode
        // and the client all stay as they were.
        if (mode == StorageMode.REMOTE) {
            showTrialRestriction("Remote storage and Collection Data Service")
            return
        }
        // Picking the mode already in use only leaves the screen, so running jobs and loaded data
        // are kept.
        if (mode == storageMode) {
            navigateBack()
            return
        }
        // All jobs are cancelled before the client is replaced, so no request started under the
        // old mode keeps running after the switch.
        requestJob?.cancel()
        cacheSyncJob?.cancel()
        kodiImportJob?.cancel()
        pendingSyncJob?.cancel()
        storageMode = mode
        settingsStore.saveStorageMode(mode)
        apiClient = createDataClient(_uiState.value.settings)
        // Everything loaded under the previous mode is cleared before refreshCollections reloads
        // it from the new client.
        _uiState.update {
            it.copy(
                storageMode = mode,
                collections = emptyList(),
                selectedCollection = null,
                selectedItem = null,
                collectionItems = emptyList(),
                collectionNotes = emptyList(),
                cacheStatus = null,
                pendingSyncItems = emptyList(),
                isItemLoading = false,
                itemError = null,
                pendingSyncCount = 0,
                isSyncing = false,
                syncError = null,
                collectionError = null,
            )
        }
        refreshCollections()
    }

    fun saveKodiSettings(
        database: KodiDatabaseSettings,
        players: List<KodiRemotePlayer>,
    ): String = "Kodi settings are available in the full paid version."

    fun startKodiImport(database: KodiDatabaseSettings): String {
        showTrialRestriction("Kodi import")
        return "Kodi import is available in the full paid version."
    }

    fun finishKodiImport() {
        kodiImportJob?.cancel()
        _uiState.update {
            it.copy(
                kodiImport = null,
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

    fun retry() {
        // When this returns true, retry stops here; the lambda passed in calls retry again.
        if (confirmEditorNavigation { retry() }) {
            return
        }
        // Screens with no data load of their own ignore retry; every other screen reruns the load
        // it depends on.
        when (_uiState.value.screen) {
            AppScreen.LIBRARY_SELECTION, AppScreen.SETTINGS, AppScreen.TOOLS, AppScreen.COLLECTION_SERVICE_SETTINGS,
            AppScreen.KODI_SETTINGS, AppScreen.KODI_IMPORT_PROGRESS, AppScreen.GCD_SETTINGS,
            -> Unit
            AppScreen.HOME, AppScreen.ONBOARDING -> refreshCollections()
            AppScreen.OTHER_COLLECTIONS -> refreshReceivedCollections()
            AppScreen.RECEIVED_COLLECTION, AppScreen.RECEIVED_DETAILS -> showOtherCollections()
            AppScreen.MY_NOTES -> openMyNotes()
            AppScreen.DETAILS -> {
                    // Copied into a local because requestedItem is a var and cannot be smart-cast.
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
                    // Cancelling first means only one requestJob runs at a time, and the loading
                    // flag is set before the new load starts.
                    requestJob?.cancel()
                    _uiState.update {
                        it.copy(
                            isCollectionLoading = true,
                            collectionError = null,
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
                        isCollectionLoading = true,
                        collectionError = null,
                    )
                }
                requestJob = viewModelScope.launch { loadItems(collection) }
            }
        }
    }

    suspend fun loadImage(relativeUrl: String): ByteArray? = withContext(Dispatchers.IO) {
        // Any failure gives null, so callers treat null as no image.
        runCatching { apiClient.getImage(relativeUrl) }.getOrNull()
    }

    private fun normalizeSettingsHost(value: String): String =
        value.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')

    // A host must not contain a path and is rejected when it holds exactly one ':'.
    private fun isSettingsHostValid(value: String): Boolean =
        !value.contains('/') && value.count { it == ':' } != 1
}
