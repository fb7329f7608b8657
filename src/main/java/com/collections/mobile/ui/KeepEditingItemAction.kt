/*
 * Wraps the view model's keepEditingItem call as a no-argument callback.
 */
package com.collections.mobile.ui

private class KeepEditingItemAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.keepEditingItem()
}
