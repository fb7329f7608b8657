package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary

/**
 * Passes the tapped item together with the list it was chosen from.
 */
private fun openItemFromList(
    viewModel: CollectionViewModel,
    item: CollectionItemSummary,
    items: List<CollectionItemSummary>
) {
    viewModel.openItemFromList(item, items)
}
