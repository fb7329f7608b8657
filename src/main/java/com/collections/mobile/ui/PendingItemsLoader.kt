/*
 * Returns the client's pending collection items by calling its pendingItems directly.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionApiClient
import com.collections.mobile.data.PendingCollectionItem

internal fun loadPendingItems(
    client: CollectionApiClient,
): List<PendingCollectionItem> = client.pendingItems()
