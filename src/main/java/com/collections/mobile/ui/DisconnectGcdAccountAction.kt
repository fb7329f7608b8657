/*
 * Wraps the view model's disconnectGcdAccount call as a no-argument callback.
 */
package com.collections.mobile.ui

internal class DisconnectGcdAccountAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.disconnectGcdAccount()
    }
}
