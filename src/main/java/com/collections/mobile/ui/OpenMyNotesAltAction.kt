/*
 * Forwards a no-argument invocation to openMyNotes, exactly as OpenMyNotesAction does.
 */
package com.collections.mobile.ui

private class OpenMyNotesAltAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openMyNotes()
    }
}
