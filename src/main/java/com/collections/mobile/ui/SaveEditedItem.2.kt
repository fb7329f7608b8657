package com.collections.mobile.ui

import com.collections.mobile.data.NewCollectionItem

/**
 * Edited values arrive as a NewCollectionItem, not as a CollectionItemSummary.
 */
private fun saveEditedItem(
    viewModel: CollectionViewModel,
    item: NewCollectionItem
) {
    viewModel.saveEditedItem(item)
}
