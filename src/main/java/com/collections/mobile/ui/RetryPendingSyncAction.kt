/*
 * Click callback that calls the view model's retryPendingSync.
 */
package com.collections.mobile.ui

internal class RetryPendingSyncAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryPendingSync()
    }
}
