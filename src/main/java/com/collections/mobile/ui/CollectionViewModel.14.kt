package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionShareRequest
import com.collections.mobile.data.CollectionTransferHeader
import com.collections.mobile.data.NearbyCollectionTransfer
import com.collections.mobile.data.NearbyPhone
import com.collections.mobile.data.StorageMode
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(CollectionUiState())
    private var apiClient: CollectionApiClient
    private var sharePreparationJob: Job? = null
    private var nearbyTransferController: NearbyCollectionTransfer? = null
    private var storageMode: StorageMode? = null
    private fun prepareShare(requests: List<CollectionShareRequest>?, name: String) {
        // Only a busy profile reports a message; the other guards return silently, so shares,
        // backups and nearby transfers never run together.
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
        // The cache fallback applies only when the client is not already using local storage;
        // either an OFFLINE status or a disconnected client triggers it.
        val useLocalCache = !client.usesLocalStorage && (offlineByStatus || !client.isConnected)
        // A null list means sharing the local bundle, while an empty list is rejected before any
        // work or progress starts.
        if (requests != null && requests.isEmpty()) {
            reportShareFailure("There are no collections to share.")
            return
        }
        val status = if (useLocalCache) "Preparing cached collection…" else "Preparing collection…"
        _uiState.update {
            it.copy(
                shareProgress = BackupProgress(0, status, isRunning = true),
                error = null
            )
        }
        sharePreparationJob = viewModelScope.launch {
            var temporaryFile: File? = null
            try {
                // temporaryFile is assigned inside this block, so a failure after the file is
                // built still reaches the delete in finally.
                val header: CollectionTransferHeader = withContext(Dispatchers.IO) {
                    if (!useLocalCache && requests != null) {
                        val metadata = client.importCollectionMetadata(requests)
                        if (metadata.collections.isEmpty()) throw IllegalArgumentException("There are no collections to share.")
                        // The flag is true when there is more than one collection or background;
                        // for example, 1 collection with 2 backgrounds gives true.
                        val fileName = metadata.suggestedFileName(metadata.collections.size > 1 || metadata.backgrounds.size > 1)
                        val description = when {
                            // Any single collection with one or more backgrounds gets the bundle
                            // wording.
                            metadata.collections.size == 1 && metadata.backgrounds.size >= 2 ->
                                "Collection and background bundle ready to send."
                            metadata.collections.size == 1 && metadata.backgrounds.size == 1 ->
                                "Collection and background bundle ready to send."
                            metadata.collections.size == 1 ->
                                "Collection bundle ready to send."
                            metadata.backgrounds.size > 1 ->
                                "${metadata.collections.size} collections and ${metadata.backgrounds.size} backgrounds ready to send."
                            else -> "${metadata.collections.size} collections ready to send."
                        }
                        temporaryFile = buildTransferFile(metadata, fileName, description, profile)
                        metadata.toTransferHeader(fileName, description, profile)
                    } else {
                        // A blank name gives an empty name list here and the fallback title for
                        // the file.
                        val metadata = importLocalBundleMetadata(listOfNotNull(name.trim().takeIf(String::isNotBlank)))
                        temporaryFile = buildLocalTransferFile(
                            name.trim().ifBlank { "Collections from your phone" },
                            getApplication<Application>().cacheDir
                        )
                        metadata.toTransferHeader(
                            fileName = "collections.cxf",
                            description = "Collection bundle ready to send.",
                            sharingProfile = profile
                        )
                    }
                }
                // Progress is cleared before sending, so from here the nearby transfer state holds
                // the share guards.
                _uiState.update {
                    it.copy(
                        shareProgress = null
                    )
                }
                nearbyTransfer().startSending(requireNotNull(temporaryFile), header, profile)
                // Clearing the reference once the file is handed to startSending stops the finally
                // block from deleting it; only a file that never reached the transfer is removed.
                temporaryFile = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        shareProgress = null,
                        error = error.message
                            ?: "The collection could not be prepared."
                    )
                }
            } finally {
                // NonCancellable lets the delete run even after closeNearbyTransfer cancels the
                // job; otherwise this withContext would throw at once and leave the file in the
                // cache directory.
                withContext(NonCancellable + Dispatchers.IO) {
                    temporaryFile?.delete()
                }
            }
        }
    }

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

    fun closeNearbyTransfer() {
        // Cancelling the preparation job also runs its finally block, which removes any temporary
        // file.
        sharePreparationJob?.cancel()
        nearbyTransferController?.close()
        _uiState.update {
            it.copy(
                shareProgress = null
            )
        }
    }

    fun dismissShareMessage() = _uiState.update { it.copy(error = null) }

    fun reportShareFailure(message: String) =
        _uiState.update { it.copy(error = message) }

    override fun onCleared() {
        nearbyTransferController?.close()
        super.onCleared()
    }

    fun exportLocalBackup(uri: Uri) {
        // A null storage mode counts as not local, so no backup starts.
        if (storageMode != StorageMode.LOCAL) return
        if (_uiState.value.backupProgress?.isRunning == true) return
        if (_uiState.value.shareProgress?.isRunning == true) return
        if (_uiState.value.nearbyTransfer.isActive) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    backupProgress = BackupProgress(0, "Creating backup…", isRunning = true),
                    backupError = null
                )
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    exportDatabaseBackup(uri)
                }
            }.onSuccess {
                // Success keeps percent at 100 with isRunning false, so the message stays visible
                // while a new backup is allowed.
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
                        backupError = error.message ?: "The database backup could not be created."
                    )
                }
            }
        }
    }
}
