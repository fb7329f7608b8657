/*
 * Forwards a refresh request straight to the given view model, adding nothing.
 */
package com.collections.mobile.ui

private fun refreshCollections(
    viewModel: CollectionViewModel
) {
    viewModel.refreshCollections()
}
