package com.collections.mobile.ui

/**
 * Each invoke makes exactly one forward call; repeated calls simply repeat it.
 */
private class ShowHomeAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showHome()
    }
}
