/*
 * Opens a received collection from its summary through the view model's received collection store
 * and returns the contents it yields.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.ReceivedCollectionContents
import com.collections.mobile.data.ReceivedCollectionSummary

internal suspend fun openReceivedCollectionContents(
    model: CollectionViewModel,
    summary: ReceivedCollectionSummary
): ReceivedCollectionContents = model.receivedCollectionStore.openCollection(summary)
