/*
 * Callback bound to one missing comic issue. It passes that issue to the view model's
 * toggleComicIssueBought.
 */
package com.collections.mobile.ui

internal class ToggleComicIssueBoughtAction(
    private val viewModel: CollectionViewModel,
    private val issue: MissingComicIssueListItem
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleComicIssueBought(issue)
    }
}
