/*
 * Wraps the view model's discardItemChanges call as a no-argument callback.
 */
package com.collections.mobile.ui

private class DiscardItemChangesAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.discardItemChanges()
}
