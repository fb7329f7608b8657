/*
 * Wraps the view model's dismissNotesError call as a no-argument callback.
 */
package com.collections.mobile.ui

private class DismissNotesErrorAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.dismissNotesError()
}
