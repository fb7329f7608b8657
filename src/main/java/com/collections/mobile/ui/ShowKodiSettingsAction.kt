/*
 * Wraps the view model's showKodiSettings call as a no-argument callback.
 */
package com.collections.mobile.ui

internal class ShowKodiSettingsAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showKodiSettings()
    }
}
