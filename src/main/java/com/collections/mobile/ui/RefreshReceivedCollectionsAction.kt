/*
 * Wraps the view model's refreshReceivedCollections call as a no-argument callback.
 */
package com.collections.mobile.ui

private class RefreshReceivedCollectionsAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshReceivedCollections()
    }
}
