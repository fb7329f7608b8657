package com.collections.mobile.ui

/**
 * Takes no item argument, so the view model decides which item to delete.
 */
private fun deleteSelectedItem(
    viewModel: CollectionViewModel
) {
    viewModel.deleteSelectedItem()
}
