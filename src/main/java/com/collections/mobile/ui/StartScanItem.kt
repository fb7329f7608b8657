/*
 * Forwards a scan-item request directly to the given view model's startScanItem.
 */
package com.collections.mobile.ui

private fun startScanItem(
    viewModel: CollectionViewModel
) {
    viewModel.startScanItem()
}
