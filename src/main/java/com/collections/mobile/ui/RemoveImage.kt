package com.collections.mobile.ui

/**
 * Takes no image argument, so the view model decides which image to remove.
 */
private fun removeImage(
    viewModel: CollectionViewModel
) {
    viewModel.removeImage()
}
