/*
 * Wraps the view model's openMyNotes call as a no-argument callback.
 */
package com.collections.mobile.ui

private class OpenMyNotesAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openMyNotes()
    }
}
