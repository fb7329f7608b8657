/*
 * Reads the received collection summaries from the view model's receivedCollectionStore.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ReceivedCollectionSummary

internal suspend fun fetchReceivedCollections(model: CollectionViewModel): List<ReceivedCollectionSummary> = model.receivedCollectionStore.getCollections()
