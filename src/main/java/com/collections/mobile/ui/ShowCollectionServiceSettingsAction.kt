package com.collections.mobile.ui

/**
 * Function object that forwards to the view model.
 */
internal class ShowCollectionServiceSettingsAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showCollectionServiceSettings()
    }
}
