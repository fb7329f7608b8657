/*
 * Deletes a collection on the remote API by its id.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionSummary

internal suspend fun CollectionViewModel.deleteCollection(collection: CollectionSummary) {
    apiClient.deleteCollection(collection.id)
}
