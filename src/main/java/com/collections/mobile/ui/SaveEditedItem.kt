package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.PreparedImage

/**
 * Targets the existing item by its id within the given collection. The image is passed through
 * unchanged, including null.
 */
internal suspend fun saveEditedItemRemotely(
    model: CollectionViewModel,
    collection: CollectionSummary,
    existing: CollectionItemDetails,
    command: NewCollectionItem,
    image: PreparedImage?,
): CollectionItemDetails = model.apiClient.updateItem(
    collectionId = collection.id,
    itemId = existing.id,
    item = command,
    image = image,
)
