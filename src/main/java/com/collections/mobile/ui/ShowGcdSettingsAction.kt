/*
 * Wraps the view model's showGcdSettings call as a no-argument callback.
 */
package com.collections.mobile.ui

internal class ShowGcdSettingsAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showGcdSettings()
    }
}
