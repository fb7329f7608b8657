/*
 * Wraps the view model's openEpisodes call as a no-argument callback object.
 */
package com.collections.mobile.ui

private class TabletOpenEpisodesAction(
    private val viewModel: CollectionViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openEpisodes()
}
