/*
 * Wraps the view model's openPreviousItem call as a no-argument callback object.
 */
package com.collections.mobile.ui

private class TabletOpenPreviousItemAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openPreviousItem()
}
