/*
 * Exposes the view model's showHome as a no-argument callback, either through a bound reference or
 * through a wrapper class.
 */
package com.collections.mobile.ui

private fun showHomeAction(viewModel: CollectionViewModel): () -> Unit = viewModel::showHome

private class ShowHomeAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showHome()
    }
}
