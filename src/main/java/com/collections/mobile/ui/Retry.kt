package com.collections.mobile.ui

/**
 * Has no parameters, so the view model decides what to repeat.
 */
private fun retry(
    viewModel: CollectionViewModel
) {
    viewModel.retry()
}
