package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemDetails
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.NewCollectionItem
import com.collections.mobile.data.PreparedImage

/**
 * Only collection.id is sent; a null image is passed straight through to createItem.
 */
internal suspend fun CollectionViewModel.saveNewItemRemotely(
    collection: CollectionSummary,
    item: NewCollectionItem,
    image: PreparedImage?
): CollectionItemDetails = apiClient.createItem(
    collection.id,
    item,
    image
)
