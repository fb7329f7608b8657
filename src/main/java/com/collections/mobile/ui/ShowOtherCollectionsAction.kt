/*
 * Wraps the view model's showOtherCollections call as a no-argument callback.
 */
package com.collections.mobile.ui

private class ShowOtherCollectionsAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showOtherCollections()
    }
}
