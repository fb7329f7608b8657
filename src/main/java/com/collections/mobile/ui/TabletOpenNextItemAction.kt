/*
 * Wraps the view model's openNextItem call as a no-argument callback object.
 */
package com.collections.mobile.ui

private class TabletOpenNextItemAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openNextItem()
}
