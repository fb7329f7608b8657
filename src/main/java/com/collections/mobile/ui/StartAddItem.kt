/*
 * Forwards an add-item request directly to the given view model's startAddItem.
 */
package com.collections.mobile.ui

private fun startAddItem(
    viewModel: CollectionViewModel
) {
    viewModel.startAddItem()
}
