/*
 * Asks the given view model to show settings, with nothing else done.
 */
package com.collections.mobile.ui

private fun showSettings(viewModel: CollectionViewModel) {
    viewModel.showSettings()
}
