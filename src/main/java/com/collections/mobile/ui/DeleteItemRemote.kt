/*
 * Deletes one item on the remote API, addressed by both its collection id and its item id.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary

internal suspend fun CollectionViewModel.deleteItem(
    collection: CollectionSummary,
    item: CollectionItemDetails
) {
    apiClient.deleteItem(collection.id, item.id)
}
