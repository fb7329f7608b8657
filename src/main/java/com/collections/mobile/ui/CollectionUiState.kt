/*
 * Defines one immutable snapshot of screen state for a collection-management app. It holds
 * settings, the chosen collection and item, received shared collections, progress of cache sync,
 * backup, share and nearby transfers, Kodi playback outcomes and missing comic issue lists. Every
 * property has a default, so calling the constructor with no arguments gives a usable starting
 * state with empty lists, null selections and no errors. Many activities pair a busy flag with a
 * nullable message or error string, where null means there is nothing to report. The type has no
 * methods or checks of its own, so keeping related fields consistent falls to the code that builds
 * new instances.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.AppearanceSettings
import com.collections.mobile.data.BookLookupLanguages
import com.collections.mobile.data.CollectionDetails
import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.GcdSettings
import com.collections.mobile.data.KodiImportStatus
import com.collections.mobile.data.KodiSettings
import com.collections.mobile.data.LibraryStatistics
import com.collections.mobile.data.MovieLookupSettings
import com.collections.mobile.data.NearbyTransferState
import com.collections.mobile.data.PreparedImage
import com.collections.mobile.data.ReceivedCollectionContents
import com.collections.mobile.data.ReceivedCollectionSummary
import com.collections.mobile.data.SeriesEpisode
import com.collections.mobile.data.ServerSettings
import com.collections.mobile.data.SharingProfile
import com.collections.mobile.data.StorageMode

/**
 * As a data class it gets equals and hashCode built from every property, so two states with equal
 * field values compare equal. It also gets copy, where copy(isSaving = true) returns a new
 * instance that changes only the named field and keeps the same references for the rest. A few
 * defaults are not empty: profileBusy starts true, connectionStatus starts CONNECTING, storageMode
 * starts REMOTE and screen starts LIBRARY_SELECTION. A fresh state therefore shows the profile as
 * still loading on the library selection screen, with pendingItemCount at zero.
 */
data class CollectionUiState(
    val itemDraftDirty: Boolean = false,
    val scanNewItemOnOpen: Boolean = false,
    val suppressAutomaticItemSelection: Boolean = false,
    val showDiscardChangesConfirmation: Boolean = false,
    val localNotes: String = "",
    val localNotesReady: Boolean = false,
    val isNotesLoading: Boolean = false,
    val isNotesSaving: Boolean = false,
    val notesError: String? = null,
    val sharingProfile: SharingProfile = SharingProfile(),
    val profileBusy: Boolean = true,
    val profileError: String? = null,
    val settings: ServerSettings = ServerSettings(),
    val storageMode: StorageMode = StorageMode.REMOTE,
    val kodiSettings: KodiSettings = KodiSettings(),
    val gcdSettings: GcdSettings = GcdSettings(),
    val bookLanguageCode: String = BookLookupLanguages.DEFAULT_CODE,
    val movieLookupSettings: MovieLookupSettings = MovieLookupSettings(),
    val appearance: AppearanceSettings = AppearanceSettings(),
    val kodiImportStatus: KodiImportStatus? = null,
    val collections: List<CollectionSummary> = emptyList(),
    val selectedCollection: CollectionSummary? = null,
    val visibleShareSelection: CollectionShareRequest? = null,
    val collectionDetails: CollectionDetails? = null,
    val selectedCollectionCategories: List<String> = emptyList(),
    val items: List<CollectionItemSummary> = emptyList(),
    val newItemToShowId: String? = null,
    val selectedItem: CollectionItemDetails? = null,
    val episodes: List<SeriesEpisode> = emptyList(),
    val episodesLoaded: Boolean = false,
    val screen: AppScreen = AppScreen.LIBRARY_SELECTION,
    val receivedCollections: List<ReceivedCollectionSummary> = emptyList(),
    val receivedContents: ReceivedCollectionContents? = null,
    val receivedItem: CollectionItemDetails? = null,
    val receivedLoading: Boolean = false,
    val receivedDeleting: Boolean = false,
    val receivedDeleteError: String? = null,
    val receivedError: String? = null,
    val isLoading: Boolean = false,
    val isImageProcessing: Boolean = false,
    val isSaving: Boolean = false,
    val isEditing: Boolean = false,
    val removeExistingImage: Boolean = false,
    val preparedImage: PreparedImage? = null,
    val connectionStatus: ServiceConnectionStatus = ServiceConnectionStatus.CONNECTING,
    val cacheSyncProgress: CacheSyncProgress? = null,
    val backupProgress: BackupProgress? = null,
    val shareProgress: BackupProgress? = null,
    val nearbyTransfer: NearbyTransferState = NearbyTransferState(),
    val shareMessage: String? = null,
    val statistics: LibraryStatistics? = null,
    val statisticsLoading: Boolean = false,
    val isSendingToKodi: Boolean = false,
    val kodiPlaybackTargetId: String? = null,
    val kodiPlaybackMessage: String? = null,
    val kodiPlaybackSucceeded: Boolean = false,
    val trialRestrictionMessage: String? = null,
    val showingMissingComicIssues: Boolean = false,
    val isLoadingMissingComicIssues: Boolean = false,
    val missingComicIssues: List<MissingComicIssueListItem> = emptyList(),
    val missingComicIssueNotice: String? = null,
    val comicIssueMemoryError: String? = null,
    val pendingItemCount: Int = 0,
    val isSyncingPendingItems: Boolean = false,
    val pendingSyncError: String? = null,
    val error: String? = null
)
