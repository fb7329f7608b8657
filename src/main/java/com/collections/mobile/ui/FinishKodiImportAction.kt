/*
 * Wraps the view model's finishKodiImport call as a no-argument callback.
 */
package com.collections.mobile.ui

internal class FinishKodiImportAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.finishKodiImport()
    }
}
