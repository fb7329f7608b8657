package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.flow.update

internal suspend fun CollectionViewModel.exportDatabaseBackup(uri: Uri) {
    // A null stream is turned into an IllegalStateException with a user-facing message.
    val output = getApplication<Application>().contentResolver.openOutputStream(uri, "wt")
        ?: error("The selected backup file could not be opened.")
    // use closes the stream even if the export throws.
    output.use { stream ->
        localCollectionStore.exportBackup(stream) { percent, message ->
            _uiState.update {
                it.copy(
                    // Progress stays active until 100 percent is reported
                    backupProgress = BackupProgress(percent, message, percent < 100)
                )
            }
        }
    }
}
