/*
 * Tries to clear abandoned transfer files and received transfers, then loads the sharing profile.
 */
package com.collections.mobile.ui

import android.app.Application
import com.collections.mobile.data.CollectionTransferFiles
import com.collections.mobile.data.SharingProfile
import kotlinx.coroutines.flow.update

internal suspend fun CollectionViewModel.loadSharingProfile(): SharingProfile {
    // A cleanup failure only sets an error message in the UI state, and the profile still loads.
    runCatching {
        // If this throws, the store cleanup below is skipped.
        CollectionTransferFiles(getApplication<Application>().cacheDir).removeAbandoned()
        receivedCollectionStore.removeAbandonedTransfers()
    }.onFailure {
        _uiState.update {
            it.copy(
                error = "Some temporary transfer files could not be removed. " +
                    "Restart the app to retry cleanup."
            )
        }
    }
    return sharingProfileStore.load()
}
