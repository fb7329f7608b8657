package com.collections.mobile.ui

/**
 * No item is passed, so editing starts from the view model's current state.
 */
private fun startEdit(
    viewModel: CollectionViewModel
) {
    viewModel.startEdit()
}
