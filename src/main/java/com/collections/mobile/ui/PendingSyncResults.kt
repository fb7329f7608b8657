package com.collections.mobile.ui

import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.CollectionItemDetails

internal fun syncPendingResults(
    client: CollectionApiClient,
    uploaded: MutableList<Pair<String, CollectionItemDetails>>,
    rejected: MutableList<String>,
    model: CollectionViewModel,
) {
    // Callbacks append to lists the caller owns, so items collected before syncing stops remain
    // available to the caller.
    client.syncPendingItems(
        onUploaded = { id, details -> uploaded += id to details },
        onRejected = { id -> rejected += id },
        // Keep syncing only while the app is active and the client has not been replaced
        canContinue = { model.appActive && client === model.apiClient },
    )
}
