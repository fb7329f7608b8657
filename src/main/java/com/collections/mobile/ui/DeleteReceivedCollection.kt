/*
 * Removes a received collection from the local store, then returns the store's list as re-read
 * after that removal.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ReceivedCollectionSummary

internal suspend fun CollectionViewModel.deleteReceivedCollectionFromStore(
    collection: ReceivedCollectionSummary
): List<ReceivedCollectionSummary> {
    receivedCollectionStore.deleteCollection(collection)
    return receivedCollectionStore.getCollections()
}
