/*
 * Restores the local database from a user-chosen backup document, reports progress into the UI
 * state, and then fetches the collection list. A callable class forwards a Uri to the bound view
 * model's importLocalBackup.
 */
package com.collections.mobile.ui

import android.app.Application
import android.net.Uri
import com.collections.mobile.data.CollectionSummary
import kotlinx.coroutines.flow.update
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal suspend fun CollectionViewModel.importDatabase(uri: Uri): List<CollectionSummary> {
    // A null input stream ends the import with an error before the store is touched.
    val input = getApplication<Application>().contentResolver.openInputStream(uri)
        ?: error("The selected backup file could not be opened.")
    input.use { stream ->
        localCollectionStore.importBackup(stream) { percent, message ->
            _uiState.update {
                it.copy(
                    // Progress stays active until 100 percent is reported
                    backupProgress = BackupProgress(percent, message, percent < 100)
                )
            }
        }
    }
    // The returned list comes from the API client and is read only after the restore has finished.
    return apiClient.getCollections()
}

internal class ImportLocalBackup(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CollectionViewModel::class.java,
        "importLocalBackup",
        "importLocalBackup(Landroid/net/Uri;)V",
        0,
    ),
    Function1<Uri, Any?> {
    override fun invoke(uri: Uri) {
        (receiver as CollectionViewModel).importLocalBackup(uri)
    }
}
