package com.collections.mobile.ui

/**
 * Function object that forwards to the view model. Being private, it is visible only within this
 * file.
 */
internal class ShowCollectionServiceSettingsAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showCollectionServiceSettings()
    }
}
